/*
 * Keeps a list of annotations alongside their views, which are its children, and moves each view
 * by translation rather than by layout position. Placing happens when an annotation is added,
 * after every layout pass, and whenever the map view reports a camera change through
 * onCameraChanged. Each position is projected from API coordinates to display coordinates, then to
 * the screen.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the views of the annotations over the map, in the MapView. Each view is centred on its
 * annotation's screen point, which the map view's projection gives.
 */
public class AnnotationHolderLayout extends FrameLayout {
    final List<Annotation> annotations = new ArrayList<>();

    public AnnotationHolderLayout(Context context) {
        super(context);
    }

    public void addAnnotation(Annotation annotation, MapView mapView) {
        annotations.add(annotation);
        // A wrap_content size is set only when the view has no layout parameters, so any
        // parameters the caller set are kept.
        if (annotation.view.getLayoutParams() == null) {
            annotation.view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(annotation.view);
        // The view is not yet measured here, so with width and height 0 its corner sits on the
        // point until the next layout pass places it again.
        place(annotation, mapView);
    }

    public void addAnnotations(Collection<Annotation> annotations, MapView mapView) {
        for (Annotation annotation : annotations) {
            addAnnotation(annotation, mapView);
        }
    }

    public void removeAnnotation(Annotation annotation) {
        // The view is removed only for an annotation in the list, so removing an unknown
        // annotation does nothing.
        if (annotations.remove(annotation)) {
            removeView(annotation.view);
        }
    }

    public void removeAnnotations(Collection<Annotation> annotations) {
        // Looping over a copy means that passing this layout's own annotations list doesn't change
        // the list while it is being iterated.
        for (Annotation annotation : new ArrayList<>(annotations)) {
            removeAnnotation(annotation);
        }
    }

    public void removeAllAnnotations() {
        annotations.clear();
        removeAllViews();
    }

    /**
     * A view's size is known only after layout, so the views are placed again then.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass places the views again only when the direct parent is a MapView.
        if (getParent() instanceof MapView) {
            onCameraChanged((MapView) getParent());
        }
    }

    public void onCameraChanged(MapView mapView) {
        for (Annotation annotation : annotations) {
            place(annotation, mapView);
        }
    }

    private void place(Annotation annotation, MapView mapView) {
        HDMVec3 display = mapView.projectApiToDisplayCoordinate(new HDMVec3(annotation.x, annotation.y, annotation.z));
        // When the position cannot be projected, the view keeps its previous translation.
        if (display == null) {
            return;
        }
        HDMVec3 screen = mapView.projectPoint(display);
        // Subtracting half the size centres the view: a 40 px wide view at screen x 200 gets a
        // translation of 180.
        annotation.view.setTranslationX((float) screen.getX() - annotation.view.getWidth() / 2f);
        annotation.view.setTranslationY((float) screen.getY() - annotation.view.getHeight() / 2f);
    }
}
