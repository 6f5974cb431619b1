/*
 * Pairs a fixed result with a map that the router fills before invoking the callback. getData
 * returns the live map, not a copy, so callers read and add entries in place.
 */
package core.app.routing.result;

import java.util.HashMap;
import java.util.Map;

/**
 * A routing's result and the values it hands back (such as "passwordlessResult").
 */
public class RouteResponse {
    private final RouteResult result;
    private final Map<String, Object> data = new HashMap<>();

    public RouteResponse(RouteResult result) {
        this.result = result;
    }

    public RouteResult getResult() {
        return result;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
