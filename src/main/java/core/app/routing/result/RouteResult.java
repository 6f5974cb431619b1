/*
 * Gives three outcomes as nested subclasses. Handled and Cancelled are stateless shared instances,
 * while Failed carries its error, for example the IOException from DeepLinkRouter.
 */
package core.app.routing.result;

/**
 * How a deep link's routing ended: handled, failed with an error, or cancelled.
 */
public abstract class RouteResult {
    public static final class Handled extends RouteResult {
        public static final Handled INSTANCE = new Handled();
    }

    public static final class Cancelled extends RouteResult {
        public static final Cancelled INSTANCE = new Cancelled();
    }

    public static final class Failed extends RouteResult {
        private final Throwable error;

        public Failed(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }
}
