/*
 * Wraps a round dot in an ImageView and passes it to Annotation with the given position, so the
 * map places it like any other annotation. The dot's pixel size is computed once, from the
 * context, when the view is built.
 */
package com.prisaza.dm.android.annotation;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.prisaza.dm.android.mapsdk.Annotation;
import com.prisaza.dm.android.utils.AndroidUtils;

/**
 * The pin of the user's location: a blue dot.
 */
public class UserLocationAnnotation extends Annotation {
    private static final int SIZE_DP = 16;

    public UserLocationAnnotation(Context context, double longitude, double latitude, double altitude) {
        // Longitude, latitude and altitude become Annotation's x, y and z, in that order.
        super(createDot(context), longitude, latitude, altitude);
    }

    private static View createDot(Context context) {
        int size = AndroidUtils.dpi2px(context, SIZE_DP);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFF1E6FE8);
        // The size becomes the drawable's intrinsic size, which is what lets a wrap_content
        // ImageView measure to the dot.
        dot.setSize(size, size);
        ImageView view = new ImageView(context);
        view.setImageDrawable(dot);
        return view;
    }
}
