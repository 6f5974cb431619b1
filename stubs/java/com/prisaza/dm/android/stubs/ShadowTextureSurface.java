/*
 * Stand-in for a device part that Robolectric lacks: the compositor that hands a TextureView its
 * SurfaceTexture. On a device this happens at the view's first hardware-accelerated draw; here, once
 * the view is attached to a window and has a size. Nothing is drawn. Registered as a shadow in
 * src/test/resources/robolectric.properties; EGL comes from Robolectric's ShadowEGL14. Detaching the
 * view releases the surface through TextureView's own code.
 */
package com.prisaza.dm.android.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowTextureSurface extends ShadowTextureView {
    @RealObject
    private TextureView realView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realView).onAttachedToWindow();
        giveSurface();
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, realView).onSizeChanged(width, height, oldWidth, oldHeight);
        giveSurface();
    }

    private void giveSurface() {
        TextureViewReflector view = reflector(TextureViewReflector.class, realView);
        if (view.getSurface() != null || !realView.isAttachedToWindow()
                || realView.getWidth() <= 0 || realView.getHeight() <= 0) {
            return;
        }
        // Unlike TextureView's own first draw on a device, this sets no default buffer size and no
        // frame-available listener on the new SurfaceTexture, so frames sent to it do not make the
        // view redraw.
        SurfaceTexture surface = new SurfaceTexture(false);
        view.setSurface(surface);
        if (view.getListener() != null) {
            view.getListener().onSurfaceTextureAvailable(surface, realView.getWidth(), realView.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);

        @Accessor("mListener")
        TextureView.SurfaceTextureListener getListener();
    }
}
