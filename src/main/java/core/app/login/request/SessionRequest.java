/*
 * Holds an event name set by load and defers the blocking SessionService call until the Observable
 * is subscribed. Each subscription makes a fresh call.
 */
package core.app.login.request;

import core.app.login.SessionService;
import core.app.login.model.SessionResponse;

import io.reactivex.Observable;

import java.io.IOException;

/**
 * A request for an event's session, run as an Observable.
 */
public class SessionRequest {
    private final SessionService service;
    private String eventName;

    public SessionRequest(SessionService service) {
        this.service = service;
    }

    public SessionRequest load(String eventName) {
        // Returns this for chaining. The callable reads the field when it is subscribed, so a
        // later load also changes subscriptions that have not run yet.
        this.eventName = eventName;
        return this;
    }

    /** @return the request as an Observable of the session; a refusal is an error */
    public Observable<SessionResponse> toObservable() {
        return Observable.fromCallable(() -> {
            SessionResponse response = service.session(eventName);
            if (response == null) {
                // A refusal becomes an error. fromCallable could not emit null anyway.
                throw new IOException("Session refused for " + eventName);
            }
            return response;
        });
    }
}
