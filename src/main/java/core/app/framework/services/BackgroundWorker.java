/*
 * Starts one HandlerThread the first time it is needed and posts WorkerTasks to its Looper. Each
 * task gets the Context and home activity class given at construction, and tasks run one at a time
 * in the order they were posted.
 */
package core.app.framework.services;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The app's background worker thread (used from API 25, for the app's shortcuts); its tasks
 * run in order on that thread.
 */
public class BackgroundWorker {
    private final Context context;
    private final Class<?> homeActivityClass;
    private Handler handler;

    public BackgroundWorker(Context context, Class<?> homeActivityClass) {
        this.context = context;
        this.homeActivityClass = homeActivityClass;
    }

    /**
     * Synchronized with schedule so that two threads cannot both create a thread. Calls after the
     * first do nothing, and nothing here quits the thread.
     */
    public synchronized void start() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("BackgroundWorker");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized void schedule(WorkerTask task) {
        // Starting here means callers need not call start first.
        start();
        handler.post(() -> task.run(context, homeActivityClass));
    }
}
