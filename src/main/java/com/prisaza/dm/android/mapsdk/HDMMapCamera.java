/*
 * Holds a map camera's look-at point, distance, bearing, two tilt angles, easing mode and
 * perspective flag, and pushes changes to a native map view once one is attached. Each setter
 * stores its value and then calls update, which hands the whole camera to NativeMapView.setCamera
 * with true as the second argument. Before attachToMapView is called, setters only change the
 * stored fields. The perspective flag has no setter and is fixed at construction.
 */
package com.prisaza.dm.android.mapsdk;

import java.io.Serializable;

public class HDMMapCamera implements Serializable {

    public enum HDMCameraEasingMode {
        HDMEasingLinear, HDMEasingQuadraticOut, HDMEasingQuadraticIn, HDMEasingQuadraticInOut,
        HDMEasingCubicIn, HDMEasingCubicOut, HDMEasingCubicInOut, HDMEasingInstant,
        HDMEasingBounceIn, HDMEasingElasticIn, HDMEasingConstant
    }

    /**
     * The constructor only stores the values; no view is attached yet, so nothing reaches the map
     * until attachToMapView and a later setter call.
     */
    public HDMMapCamera(HDMVec3 lookAt, double distance, double bearingAngle, double tiltBottom, double tiltTop,HDMCameraEasingMode easingMode, boolean perspective)
    {
        this._lookAt = lookAt;
        this._distance = distance;
        this._bearingAngle = bearingAngle;
        this._tiltBottom = tiltBottom;
        this._tiltTop =tiltTop;
        this._easingMode = easingMode;
        this._perspective = perspective;
    }
    /**
     * Marked transient, so serialization skips the view and a deserialized camera comes back
     * detached until attachToMapView is called again.
     */
    private transient NativeMapView _nativeMapView = null;


    public void attachToMapView(NativeMapView nativeMapView) {
        _nativeMapView = nativeMapView;
    }

    public double getBearingAngle() {
        return _bearingAngle;
    }

    public double getDistance() {
        return _distance;
    }

    public HDMCameraEasingMode getEasingMode() {
        return _easingMode;
    }


    public HDMVec3 getLookAt() {
        return _lookAt;
    }

    public boolean getPerspective() { return _perspective; }

    public double getTiltBottom() { return _tiltBottom; }

    public double getTiltTop() {return _tiltTop; }

    public void setBearingAngle(double bearingAngle)
    {
        this._bearingAngle = bearingAngle;
        update();
    }

    public void setDistance(double distance) {
        this._distance = distance;
        update();
    }

    public void setEasingMode(HDMCameraEasingMode easingMode) {
        this._easingMode = easingMode;
        update();
    }

    public void setLookAt(HDMVec3 lookAt)
    {
        this._lookAt = lookAt;
        update();
    }

    /**
     * Both tilt angles are stored before a single update, so the view gets one setCamera call with
     * the new pair instead of two calls with a half-changed pair.
     */
    public void setTiltAngles(double tiltBottom, double tiltTop) {
        this._tiltBottom = tiltBottom;
        this._tiltTop = tiltTop;
        update();
    }

    protected void update() {
        if (_nativeMapView != null)
        {
            // Passes this object itself, so the view reads whatever the fields hold at the moment
            // of the call.
            _nativeMapView.setCamera(this, true);
        }
    }

    @Override
    public String toString() {
        return "tiltTop:" + _tiltTop + "  _tiltBottom:" + _tiltBottom;
    }

    private HDMVec3 _lookAt;
    private double _distance;
    private double _bearingAngle;
    private double _tiltBottom, _tiltTop;
    private HDMCameraEasingMode _easingMode;
    private boolean _perspective;
}
