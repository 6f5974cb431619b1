/*
 * Shows the needle drawable and rotates the whole view about its pivot by the negated azimuth, so
 * with an azimuth of 30 the needle is drawn at -30 degrees.
 */
package com.prisaza.dm.android.compass;

import android.content.Context;
import android.widget.ImageView;

import com.prisaza.dm.android.mapsdk.R;

/**
 * A needle that points north on a map turned by the given azimuth.
 */
public class CompassView extends ImageView {

    public CompassView(Context context) {
        super(context);
        setImageResource(R.drawable.hdm_compass_needle);
    }

    /**
     * @param azimuth the map's bearing in degrees; the needle turns the other way
     */
    public void setAzimuth(float azimuth) {
        setRotation(-azimuth);
    }
}
