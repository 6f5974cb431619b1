/*
 * Routes a link synchronously, and on each normal return calls the callback once with Cancelled,
 * Handled or Failed. It checks the current activity first, then picks a branch by path prefix. The
 * passwordless branch asks SessionService to authorize the token and stores the user. The event
 * branch probes the events server and then saves the event in EventPreferences. Network and parse
 * failures are caught as IOException and reported as Failed.
 */
package core.app.routing;

import android.app.Activity;
import android.net.Uri;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.model.EventPreferences;
import com.selbero.azimov.services.RequestQueue;

import core.app.framework.services.Core;
import core.app.login.SessionService;
import core.app.login.model.SessionResponse;
import core.app.login.model.UserData;
import core.app.routing.error.EventNotYetAvailableException;
import core.app.routing.result.RouteResponse;
import core.app.routing.result.RouteResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Routes a deep link before the app starts (called on a network thread):
 * /passwordless?token=..  signs the user in with the link's token ("passwordlessResult");
 * /event/NAME             makes NAME the current event when the server serves it;
 * any other link          is left for the first screen.
 * The routing is cancelled when the "currentActivity" of the data context is gone or finishing.
 */
public class DeepLinkRouter {
    public void route(String link, Map<String, Object> dataContext,
            Function1<RouteResponse, Unit> callback) {
        // The context holds the activity only weakly, so an activity that was garbage-collected
        // reads as null and cancels the routing.
        WeakReference<?> activityRef = (WeakReference<?>) dataContext.get("currentActivity");
        Activity activity = activityRef == null ? null : (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            callback.invoke(new RouteResponse(RouteResult.Cancelled.INSTANCE));
            return;
        }
        Uri uri = Uri.parse(link);
        // Uri.getPath can be null, for example for opaque links. An empty path matches no branch
        // and ends as Handled.
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Starts out as Handled, so unknown paths need no branch of their own.
        RouteResponse response = new RouteResponse(RouteResult.Handled.INSTANCE);
        try {
            if (path.startsWith("/passwordless")) {
                SessionResponse session = Core.getInstance().getService(SessionService.class)
                        .authorize(uri.getQueryParameter("token"), "passwordless");
                // A refusal (null) leaves the stored user unchanged and reports false.
                if (session != null) {
                    Core.getInstance().setUserData(UserData.from(session));
                }
                // Stored as a Boolean, for example true after an authorize that the server
                // accepted.
                response.getData().put("passwordlessResult", session != null);
            } else if (path.startsWith("/event/")) {
                String event = uri.getLastPathSegment();
                if (RequestQueue.get(AppSetup.getUrl("events_url") + "/" + event) == null) {
                    // Wrapped in an IOException so the single catch turns it into Failed; the
                    // cause keeps the event name.
                    throw new IOException(new EventNotYetAvailableException(event));
                }
                // Written only after the server has answered, so a failed link leaves the current
                // event unchanged.
                EventPreferences.getInstance().putString("currentDbName", event);
            }
        } catch (IOException e) {
            response = new RouteResponse(new RouteResult.Failed(e));
        }
        callback.invoke(response);
    }
}
