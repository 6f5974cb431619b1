/*
 * Runs a Renderer on a daemon thread that owns all EGL14 state. The UI thread changes that
 * thread's fields only while holding its lock, through change, queueEvent and the surface
 * callbacks, and then wakes it with notifyAll. Each pass of the loop either runs one queued event
 * or, once the frame is due, creates the context and window surface as needed, calls
 * onSurfaceCreated and onSurfaceChanged when they apply, and draws. setRenderer must come before
 * any other call that reaches the thread.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn by a Renderer on its own GL thread. The thread owns the EGL context and
 * renders continuously, at most one frame each 16 ms, while the view has a surface and is not
 * paused. Queued events run on that thread before the next frame, also while there is no surface.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "GLTextureView";
    /**
     * The frame interval in milliseconds: the next frame is due at lastFrame + 16.
     */
    private static final long FRAME_MS = 16;

    /**
     * Called on the GL thread with its EGL14 context current; the GL10 and EGLConfig arguments
     * are null (drawing goes through GLES20 / GLES30).
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    /**
     * Read only when a context is created, so a change has effect only on the next context.
     */
    private int clientVersion = 2;
    /**
     * Red, green, blue, alpha, depth and stencil sizes, in the index order createContext reads
     * them.
     */
    private int[] configSpec = {8, 8, 8, 8, 16, 0};
    private boolean preserveOnPause = false;
    private GLThread glThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        preserveOnPause = preserve;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        configSpec = new int[]{red, green, blue, alpha, depth, stencil};
    }

    public void setRenderer(Renderer renderer) {
        // Each call starts a new thread, and the other methods always use the most recently
        // created one.
        glThread = new GLThread(renderer);
        glThread.start();
    }

    /**
     * The next frame is drawn without waiting out the 16 ms.
     */
    public void requestRender() {
        // With the flag set, the loop computes a wait of 0 on its next check and draws at once.
        glThread.change(new Runnable() {
            @Override
            public void run() {
                glThread.renderRequested = true;
            }
        });
    }

    public void queueEvent(Runnable runnable) {
        // Events keep their order and run one per pass ahead of any frame, so a steady stream of
        // events holds off drawing.
        synchronized (glThread) {
            glThread.events.add(runnable);
            glThread.notifyAll();
        }
    }

    public void onPause() {
        glThread.change(new Runnable() {
            @Override
            public void run() {
                // On its next check the thread releases the EGL surface, and then waits without a
                // timeout until it is resumed.
                glThread.paused = true;
            }
        });
    }

    public void onResume() {
        glThread.change(new Runnable() {
            @Override
            public void run() {
                glThread.paused = false;
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        glThread.change(new Runnable() {
            @Override
            public void run() {
                glThread.surface = surface;
                glThread.width = width;
                glThread.height = height;
                // sizeChanged makes the next frame call onSurfaceChanged with the new size.
                glThread.sizeChanged = true;
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        glThread.change(new Runnable() {
            @Override
            public void run() {
                glThread.width = width;
                glThread.height = height;
                glThread.sizeChanged = true;
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Waits until the GL thread has let go of the surface, so it is never drawn after release.
        synchronized (glThread) {
            glThread.surface = null;
            glThread.notifyAll();
            // releaseSurface on the GL thread clears eglSurface and calls notifyAll, which ends
            // this wait; isAlive stops the wait if the thread has already ended.
            while (glThread.eglSurface != null && glThread.isAlive()) {
                try {
                    glThread.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        final Renderer renderer;
        /**
         * Guarded by the thread's own monitor, like every field the UI thread writes.
         */
        final ArrayList<Runnable> events = new ArrayList<>();
        SurfaceTexture surface;
        int width;
        int height;
        boolean sizeChanged;
        boolean paused;
        boolean renderRequested;
        /**
         * Start time of the last frame in milliseconds. It is 0 at first, so the first frame
         * doesn't wait.
         */
        long lastFrame;

        EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        EGLConfig eglConfig;
        EGLContext eglContext;
        EGLSurface eglSurface;

        GLThread(Renderer renderer) {
            super("GLThread");
            setDaemon(true);
            this.renderer = renderer;
        }

        /**
         * Runs the change under this thread's lock so it never interleaves with the loop's checks,
         * then wakes the loop to check again.
         */
        synchronized void change(Runnable change) {
            change.run();
            notifyAll();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Runnable event = null;
                    boolean createContext = false;
                    boolean createSurface = false;
                    boolean resize = false;
                    int w;
                    int h;
                    SurfaceTexture target;
                    synchronized (this) {
                        // Decides the next step under the lock: run an event, release the surface,
                        // draw a frame, or wait.
                        while (true) {
                            if (!events.isEmpty()) {
                                event = events.remove(0);
                                break;
                            }
                            // The EGL surface goes once the view's surface is gone or the view is
                            // paused. The context is kept only when preserveOnPause is set and the
                            // view's surface still exists, which means the view is only paused.
                            if (eglSurface != null && (surface == null || paused)) {
                                releaseSurface(!preserveOnPause || surface == null);
                                notifyAll();
                            }
                            // Worked case: a last frame at 1000 ms and a current time of 1010 give
                            // a wait of 6 ms; with renderRequested set the wait is 0.
                            long wait = renderRequested ? 0 : lastFrame + FRAME_MS - System.currentTimeMillis();
                            if (surface != null && !paused && wait <= 0) {
                                createContext = eglContext == null;
                                createSurface = eglSurface == null;
                                // A newly created EGL surface always gets a size call, since the
                                // renderer has not yet been told its size.
                                resize = sizeChanged || createSurface;
                                sizeChanged = false;
                                renderRequested = false;
                                // The start time is recorded before drawing, so the 16 ms count
                                // from when a frame begins, not from when it ends.
                                lastFrame = System.currentTimeMillis();
                                break;
                            }
                            if (surface != null && !paused) {
                                // The wait is positive here, because a wait of 0 or less would
                                // already have left the loop, and wait(0) would block with no
                                // timeout.
                                wait(wait);
                            } else {
                                // Without a surface, or while paused, the thread sleeps until a
                                // state change or an event calls notifyAll.
                                wait();
                            }
                        }
                        // The size and target are read under the lock, so the frame uses one
                        // consistent snapshot even if the UI thread changes them meanwhile.
                        w = width;
                        h = height;
                        target = surface;
                    }
                    if (event != null) {
                        // Events run outside the lock, so they can call into the view without
                        // blocking. Running one per pass lets the loop check the state again
                        // between events.
                        event.run();
                        continue;
                    }
                    if (createContext) {
                        // The context must exist before the window surface can be made current
                        // with it, and onSurfaceCreated needs both to be current.
                        createContext();
                    }
                    if (createSurface) {
                        synchronized (this) {
                            // Assigned under the lock because onSurfaceTextureDestroyed reads
                            // eglSurface to decide when it may return.
                            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, target, new int[]{EGL14.EGL_NONE}, 0);
                        }
                        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
                    }
                    // onSurfaceCreated runs only for a new context; a surface rebuilt around a
                    // kept context gets only onSurfaceChanged.
                    if (createContext) {
                        renderer.onSurfaceCreated(null, null);
                    }
                    if (resize) {
                        renderer.onSurfaceChanged(null, w, h);
                    }
                    renderer.onDrawFrame(null);
                    // A failed swap is only logged, and the loop goes on to the next frame.
                    if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                        Log.w(TAG, "eglSwapBuffers failed: " + EGL14.eglGetError());
                    }
                }
            } catch (InterruptedException e) {
                // An InterruptedException from one of the waits ends the loop and the thread.
                Log.d(TAG, "GL thread ends");
            }
        }

        private void createContext() {
            // Throws when EGL cannot be initialised, no config matches or no context can be made;
            // the exception leaves run and ends the thread.
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize failed");
            }
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, configSpec[0], EGL14.EGL_GREEN_SIZE, configSpec[1],
                    EGL14.EGL_BLUE_SIZE, configSpec[2], EGL14.EGL_ALPHA_SIZE, configSpec[3],
                    EGL14.EGL_DEPTH_SIZE, configSpec[4], EGL14.EGL_STENCIL_SIZE, configSpec[5],
                    EGL14.EGL_RENDERABLE_TYPE, clientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // At most one config is asked for, and the first match is the one used.
            if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new IllegalArgumentException("No EGL config matches " + configSpec.length + " settings");
            }
            eglConfig = configs[0];
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
            if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
            }
        }

        /**
         * Runs with the lock held. The renderer hears of the loss only when the context goes too.
         */
        private void releaseSurface(boolean releaseContext) {
            // The surface is unbound first, because under EGL a surface that is still current
            // isn't destroyed until it is released.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = null;
            if (releaseContext) {
                // The context is made current without a surface so the renderer can free its GL
                // objects in onSurfaceDestroyed before the context is destroyed.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext);
                renderer.onSurfaceDestroyed(null);
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                eglContext = null;
            }
        }
    }
}
