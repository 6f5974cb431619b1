/*
 * Wraps a native map engine in a FrameLayout that holds one GLTextureView, forwarding public calls
 * to native methods, some directly on the calling thread and some queued through the texture view.
 * setData only stores resource paths and raises _isNeedNativeInitData, and the Renderer's next
 * onDrawFrame hands those paths to nativeSetData before any frame is rendered. onSurfaceDestroyed
 * saves the camera and level and destroys native state, so the paths are sent again once a new
 * surface arrives. Touch events pass through a gesture manager and three detectors, whose shared
 * flags _zooming, _rotation and _tiltRotation stop pan, pinch, rotate and tilt from overlapping.
 * Tap and load callbacks post to the main looper before reaching the registered delegates, and
 * getInstance returns one shared view unless multi-instance mode is switched on.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.prisaza.dm.android.compass.CompassManager;
import com.prisaza.dm.android.gestures.GesturesManager;
import com.prisaza.dm.android.gestures.ShoveGestureDetector;
import com.prisaza.dm.android.utils.AndroidUtils;
import com.prisaza.dm.android.utils.DeepMap;
import com.prisaza.dm.android.utils.RotationGestureDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The Map View
 *
 * */
final class NativeMapView extends FrameLayout implements CompassManager.CompassListener {
    //===========================================================================================================
    // Interfaces
    //===========================================================================================================
    interface CameraDelegate {
        /**
         * Called on the main looper by CameraHandler each time onCameraChanged posts a message,
         * and directly by forceCameraChanged on whichever thread calls that method.
         */
        void onCameraChanged();
    }

    /**
     * Receives load progress, each call posted to the main looper; onStartLoad and onFailLoad keep
     * touches disabled, while onFinishLoad enables them after restoring the camera, level,
     * highlights and selections.
     */
    interface LoadDelegate {
        void onStartLoad();
        void onFailLoad(int reason);
        void onFinishLoad();
    }

    /**
     * featureList holds one entry per id passed with the tap, looked up through the locator in the
     * same order; coordinate is built from the first three components passed with it.
     */
    interface TapDelegate {
        void onSingleTap(List<HDMFeature> featureList, HDMVec3 coordinate);
        void onLongPress(List<HDMFeature> featureList, HDMVec3 coordinate);
    }

    public interface UserTrackingHandler {
        void handleUserTracking();
    }

    //===========================================================================================================
    // declarations of class
    //===========================================================================================================
    private static final String TAG = "sdk::NativeMapView";
    /**
     * When false, getInstance hands out one shared view for the whole process; when true, each
     * call builds a new view. Turning it on later does not discard an _instance already stored.
     */
    private static boolean _useMultiInstance = false;
    /**
     * The shared view kept by getInstance in single-instance mode; being static, it keeps the
     * Context it was built with for as long as the class stays loaded.
     */
    private static NativeMapView _instance = null;
    //===========================================================================================================
    // declarations of memeber variable
    //===========================================================================================================

    // native resources
    private volatile long _nativePtr = 0;       //MapNative的指针地址
    // args
    private int _glVersion = 2;
    /**
     * Filled in by setData from the DeepMap's map config and left package-visible.
     */
    MapConfig mapConfig;
    /**
     * Both stay -1 until the first onSurfaceChanged writes the GL surface size; the projection
     * methods scale by the view's getWidth and getHeight instead.
     */
    private int _width = -1;
    private int _height = -1;
    // camera
    private HDMMapCamera _mapCamera = null;
    /**
     * Captured in onSurfaceDestroyed through getCamera and replayed by onFinishLoad; it is null
     * when the surface goes away before data was ever set, because getCamera returns null in that
     * state.
     */
    private HDMMapCamera _savedCamera = null;
    /**
     * Integer.MAX_VALUE marks that no level has been saved yet, so onFinishLoad skips setLevel
     * until a surface has been destroyed at least once.
     */
    private int _savedLevel = Integer.MAX_VALUE;

    // map feature
    private Set<Long> highlightedSet = new HashSet<Long>();
    /**
     * Together with highlightedSet, remembers the feature ids selected or highlighted through this
     * class so onFinishLoad can apply them again to freshly loaded native data; as sets they hold
     * each id once, so repeated select calls replay only one call per id.
     */
    private Set<Long> selectedSet = new HashSet<Long>();
    // drive by system or action.
    private boolean _touchesDisabled = true;
    // data layer
    private HDMLocator _locator;
    // view
    private GLTextureView mGLTextureView = null;
    /**
     * Handles scroll, down, long press and the tap callbacks; its scroll handler reads the
     * _zooming and _rotation flags that the scale and rotation detectors set.
     */
    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Fed events only while _rotationEnabled is set; it raises _rotation so that onScroll stands
     * aside during a twist.
     */
    private RotationGestureDetector mRotationGestureDetector;
    /**
     * Receives every touch event ahead of the other detectors in onTouchEvent; its shove listener
     * drives camera tilt when _tiltRotationEnabled is set.
     */
    private GesturesManager mGesturesManager;

    /**
     * The single renderer given to the texture view; its isCreated flag is what isGLContextAlive
     * reports.
     */
    private Renderer mRenderer = null;
    // delegate
    private MapView.UserTrackingModeChangedDelegate _userTrackingModeChangedDelegate = null;
    /**
     * Each delegate may be null; every place in this class that calls one checks for null first.
     */
    private CameraDelegate _cameraDelegate;
    private LoadDelegate _loadDelegate;
    private TapDelegate _tapDelegate;
    // internal
    private boolean _forceUserTrackingUpdate = false;
    // user tracking
    private Location _userLocation = null;
    /**
     * A copy of the last location that handleUserTracking acted on, used to skip frames where the
     * user moved less than one meter and the bearing stayed the same.
     */
    private Location _previousLocation = null;
    /**
     * Any value other than None makes onDrawFrame call handleUserTracking on every frame.
     */
    private MapView.HDMUserTrackingMode _userTrackingMode = MapView.HDMUserTrackingMode.HDMUserTrackingModeNone;

    // map data path
    String atlasFile;
    /**
     * These paths are built by setData as the installed map folder joined by a separator to the
     * names in the resource config; for example folder /maps/x and tiles name cells give
     * /maps/x/cells.
     */
    String cellFolder;
    String fontFile;
    String sdfIconFile;
    String styleFile;
    String settingPath;
    String ruleFile;
    String databasePath;

    /**
     * True from construction, after setData and after each surface create or destroy, until
     * onDrawFrame clears it; while true, getCamera, getClonedCamera and projectPoints return
     * early. Volatile because the render callbacks and the public methods both read and write it.
     */
    volatile boolean _isNeedNativeInitData = false;
    /**
     * Becomes true once onDrawFrame has passed non-empty atlas and font paths to nativeSetData and
     * is never cleared here, which is why isInitialized also checks _isNeedNativeInitData.
     */
    volatile boolean _isInited = false;

    // gesture settings
    boolean _tapEnabled = true;
    /**
     * These switches are read inside the listeners or in onTouchEvent at the moment an event
     * arrives, so changing one mid-gesture takes effect from the next event.
     */
    boolean _doubleTapEnabled = true;
    boolean _longPressEnabled = true;
    boolean _zoomEnabled = true;
    boolean _rotationEnabled = true;
    boolean _tiltRotationEnabled = true;

    /**
     * Gesture-in-progress flags shared between detectors: onScroll pans or tilts only while
     * neither _zooming nor _rotation is set, and _tiltRotation makes it tilt instead of pan.
     */
    boolean _rotation = false;
    boolean _zooming = false;
    boolean _tiltRotation = false;

    // handlers on the main looper
    final Handler _handlerUi = new Handler(Looper.getMainLooper());
    /**
     * Routes camera-change notifications onto the main looper; each message requests a render and
     * then calls the camera delegate.
     */
    private final CameraHandler _handlerCamera = new CameraHandler();

    //===========================================================================================================
    // Constructors
    //===========================================================================================================

    private NativeMapView(final Context context) {
        super(context);   //调用父类的构造方法
        // Marks native data as unset so camera and projection queries return early until the first
        // frame has passed data to native code.
        _isNeedNativeInitData = true;

        // The chosen version feeds both the EGL client version in initTextureView and nativeCreate
        // in the renderer.
        _glVersion = AndroidUtils.isSupportGLES30(getContext()) ? 3 : 2;   //检测是否支持OPENGL3.0
        // The texture view is created first; requestRender and queueEvent do nothing at all while
        // it is null.
        initTextureView(context);    //初始化GLTextureView
        initComponents(context);    //初始化监听手指的动作
        // The locator is given this view and is used later by getFeaturesFromIds to turn tapped
        // ids into features.
        _locator = new HDMLocator(this);
    }

    /**
     * Synchronized so that two threads asking at the same time in single-instance mode cannot each
     * build a view. In multi-instance mode every call returns a new view that the caller keeps.
     */
    public static synchronized NativeMapView getInstance(final Context context) {
        if (_useMultiInstance) {
            return new NativeMapView(context);
        } else {
            if (_instance == null) {
                _instance = new NativeMapView(context);
            }
            return _instance;
        }
    }

    //===========================================================================================================
    // Static - Class Method
    //===========================================================================================================
    static {
        // 加载动态库
        System.loadLibrary("hdmmapcore");
        // Both libraries are loaded before nativeInit runs, because that native method has to be
        // bound from them; a missing library throws UnsatisfiedLinkError and class initialization
        // fails.
        System.loadLibrary("c++_shared");

        // init EGL Loader
        nativeInit();

        Log.v(TAG, "MAPSDK VERSION_NAME: DeepMap\u2122 2.2.1.LOCAL a6ca8bb");
        Log.v(TAG, "MAPSDK GIT_REVISION: a6ca8bb");
    }

    /**
     * Runs once per class load from the static block, before any instance exists.
     */
    private static native void nativeInit();


    //===========================================================================================================
    // Callbacks
    //===========================================================================================================

    // with feature id
    private void onSingleTap(final long[] id, final double[] components) {
        // The runnable reads components[0] through components[2], so the array needs at least
        // three entries; the delegate is checked on the main looper, so one cleared before the
        // post runs is skipped.
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                if(_tapDelegate != null) {
                    HDMVec3 coordinate = new HDMVec3(components[0], components[1], components[2]);
                    _tapDelegate.onSingleTap(getFeaturesFromIds(id), coordinate);
                }
            }
        });
    }

    // with feature id
    private void onLongPress(final long[] id, final double[] components) {
        // Follows the same path as onSingleTap, ending in the delegate's onLongPress.
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                if(_tapDelegate != null) {
                    HDMVec3 coordinate = new HDMVec3(components[0], components[1], components[2]);
                    _tapDelegate.onLongPress(getFeaturesFromIds(id),coordinate);
                }
            }
        });
    }

    // Loader
    private void onStartLoad() {
        // Touches are turned off while data loads, so onTouchEvent falls back to the FrameLayout's
        // default handling until onFinishLoad turns them on.
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                _touchesDisabled = true;
                if(_loadDelegate != null) {
                    _loadDelegate.onStartLoad();
                }
            }
        });
    }

    private void onFailLoad(final int _errorCode) {
        // A failed load keeps touches off, since only onFinishLoad turns them on again; the reason
        // code reaches the delegate unchanged.
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                _touchesDisabled = true;
                if(_loadDelegate != null) {
                    _loadDelegate.onFailLoad(_errorCode);
                }
            }
        });
    }

    private void onFinishLoad() {
        // The restore steps run on the main looper in a fixed order: touches on, camera, level,
        // highlights, selections and then the delegate, so the delegate is told only after every
        // restore call has been issued.
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                _touchesDisabled = false;
                // This restores the camera saved in onSurfaceDestroyed. A null _savedCamera, as on
                // the first load, makes setCamera return before any native call.
                setCamera(_savedCamera, false);
                if (_savedLevel != Integer.MAX_VALUE) {
                    setLevel(_savedLevel);
                }
                // setLevel above is queued through the texture view, while the highlight and
                // selection replays below call native code straight away on this thread.
                for (Long id: highlightedSet) {
                    nativeHighlightFeature(id);
                }
                for (Long id: selectedSet) {
                    selectFeatureNative(id);
                }
                if(_loadDelegate != null) {
                    _loadDelegate.onFinishLoad();
                }
            }
        });
    }

    //===========================================================================================================
    // Life Cycle
    //===========================================================================================================

    /**
     * this method controls life circle of EGLContext.
     *  */
    public void onPause() {
        // Forwards to the texture view; initTextureView asked for the EGL context to be preserved
        // across pause.
        if (mGLTextureView != null) {
            mGLTextureView.onPause();
        }
    }

    public void onResume() {
        if (mGLTextureView != null) {
            mGLTextureView.onResume();
        }
    }

    /**
     * Only logs; native state is released by onSurfaceDestroyed or by finalize.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
    }

    public void onStart() {
        Log.d(TAG, "onStart: ");
    }

    public void onStop() {
        Log.d(TAG, "onStop: ");
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory: ");
        // Passed straight to native code on the calling thread.
        nativeLowMemory();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Native teardown happens only when _nativePtr is non-zero, and zeroing it afterwards
            // keeps a second pass from destroying again; super.finalize runs even if nativeDestroy
            // throws.
            if (_nativePtr != 0) {
                Log.i(TAG, "native destroy!");
                nativeDestroy();
                _nativePtr = 0;
            }
        } finally {
            super.finalize();
        }
    }

    //===========================================================================================================
    // Methods, Getters, Setters
    //===========================================================================================================
    private List<HDMFeature> getFeaturesFromIds(long[] featureIds) {
        // Builds a list with the same length and order as featureIds, one locator lookup per id; a
        // duplicate id yields a duplicate entry and an empty array yields an empty list.
        List<HDMFeature> resultList = new ArrayList<>();
        for (long id : featureIds) {
            resultList.add(_locator.getFeatureById(id));
        }
        return resultList;
    }

    //--
    public void setCameraDelegate(CameraDelegate cameraDelegate) {
        this._cameraDelegate = cameraDelegate;
    }

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        this._loadDelegate = loadDelegate;
    }

    public void setTapDelegate(TapDelegate tapDelegate) {
        this._tapDelegate = tapDelegate;
    }

    CameraDelegate getCameraDelegate() {
        return this._cameraDelegate;
    }

    LoadDelegate getLoadDelegate() {
        return this._loadDelegate;
    }

    TapDelegate getTapDelegate() {
        return this._tapDelegate;
    }

    //--
    public HDMLocator getLocator() {
        return this._locator;
    }
    //--
    public boolean isGLContextAlive() {
        // True only between an onDrawFrame that passed data to native code and the next
        // onSurfaceDestroyed; a null renderer counts as not alive.
        return mRenderer != null ? mRenderer.isCreated : false;
    }

    // get
    public HDMMapCamera getCamera() {
        // Returns null until the first frame has handed data to native code, and again after the
        // surface is destroyed.
        if (_isNeedNativeInitData) { return null; }

        // Slots 0 to 2 become the look-at point; slots 6, 3, 4 and 5 are passed to the camera
        // constructor in that order, slot 9 picks the easing mode by ordinal and slot 10 equal to
        // 1 means perspective. An array shorter than 11 gives null.
        double[] values = nativeGetCameraValues();
        if (values != null && values.length >= 11) {
            int modeValue = (int)values[9];
            boolean perspective = values[10] == 1;
            // The cast truncates, so 2.0 selects ordinal 2, and an ordinal at or past the number
            // of modes logs and gives null instead of an index error.
            if (modeValue < HDMMapCamera.HDMCameraEasingMode.values().length) {
                HDMMapCamera camera = new HDMMapCamera(
                        new HDMVec3(values[0], values[1], values[2]),
                        values[6],
                        values[3],
                        values[4],
                        values[5],
                        HDMMapCamera.HDMCameraEasingMode.values()[modeValue],
                        perspective);
                // Attaching the camera to this view is the one difference from getClonedCamera.
                camera.attachToMapView(this);
                return camera;
            } else {
                Log.e(TAG, "getCamera: incorrect HDMCameraEasingMode ");
                return null;
            }
        } else {
            Log.e(TAG, "getCamera: incorrect size of camera values");
            return null;
        }
    }

    /**
     * Decodes the native values exactly as getCamera does, but the returned camera is not attached
     * to this view.
     */
    public HDMMapCamera getClonedCamera() {
        if (_isNeedNativeInitData) { return null; }

        double[] values = nativeGetCameraValues();
        if (values != null && values.length >= 11) {
            int modeValue = (int)values[9];
            boolean perspective = values[10] == 1;
            if (modeValue < HDMMapCamera.HDMCameraEasingMode.values().length) {
                return new HDMMapCamera(
                        new HDMVec3(values[0], values[1], values[2]),
                        values[6],
                        values[3],
                        values[4],
                        values[5],
                        HDMMapCamera.HDMCameraEasingMode.values()[modeValue],
                        perspective);
            } else {
                Log.e(TAG, "getCamera: incorrect HDMCameraEasingMode ");
                return null;
            }
        } else {
            Log.e(TAG, "getCamera: incorrect size of camera values");
            return null;
        }
    }

    /**
     * These getters call native code directly on the calling thread, without the
     * _isNeedNativeInitData guard that getCamera uses.
     */
    public float getDistance() {
        return nativeGetDistance();
    }

    public int getLevel() {
        return getLevelNative();
    }

    public int getMaximumLevel() {
        return nativeGetMaximumLevel();
    }

    public int getMinimumLevel() {
        return nativeGetMinimumLevel();
    }

    public float getMapLevelHeight() { return nativeMapFloorHeight(); }

    public HDMVec2 getMapCenter() {
        // Slot 0 of the native array becomes x and slot 1 becomes y.
        double[] centerData = nativeGetMapCenter();
        return new HDMVec2(centerData[0], centerData[1]);
    }

    /**
     * The center's x becomes longitude and its y latitude.
     */
    public Location getCenterCoordinate() {
        Location location = new Location("");
        HDMVec2 center = getMapCenter();
        location.setLongitude(center.getX());
        location.setLatitude(center.getY());
        return location;
    }

    public HDMBounds getMapBounds() {   //获取地图的边界
        // Slots 0 and 1 are a center and slots 2 and 3 are offsets to the corners, in display
        // units; e.g. center (500, 200) with offsets (50, 20) gives corners (450, 180) and (550,
        // 220) before projection.
        double[] boundingboxData = nativeGetMapBoundsUTM();
        //左下角
        HDMVec3 southwestCoordinate = new HDMVec3((boundingboxData[0] - boundingboxData[2]), boundingboxData[1] - boundingboxData[3], 0);
        //右上角
        HDMVec3 northeastCoordinate = new HDMVec3((boundingboxData[0] + boundingboxData[2]), boundingboxData[1] + boundingboxData[3], 0);

        //将utm的相对距离（相距多少米），转换为坐标系的相对距离（相距多少度）
        southwestCoordinate = projectDisplayToApiCoordinate(southwestCoordinate);
        // Both corners pass through projectDisplayToApiCoordinate, so the span and center are in
        // API coordinates; Math.abs keeps the span positive even if the projection reverses an
        // axis.
        northeastCoordinate = projectDisplayToApiCoordinate(northeastCoordinate);
        HDMVec2 coordinateSpan = new HDMVec2(Math.abs(northeastCoordinate.getX() - southwestCoordinate.getX()), Math.abs(northeastCoordinate.getY() - southwestCoordinate.getY()));

        //中心点
        HDMVec2 center = new HDMVec2((southwestCoordinate.getX() + northeastCoordinate.getX()) * 0.5, (southwestCoordinate.getY() + northeastCoordinate.getY()) * 0.5);

        // The center is the midpoint of the two projected corners rather than a projection of the
        // native center.
        return new HDMBounds(center, coordinateSpan);
    }

    // set

    public void setData(DeepMap _deepMap) {
        Log.d(TAG, "setData DeepMap: " + _deepMap);

        // A version mismatch is only logged, and the paths below are still set.
        if (!HDMVersion.isSDKCompatible(_deepMap)) {
            Log.e(TAG, "Map data required SDK version " + _deepMap.targetSDKVersion + ", but current is 2.2.1");
        }

        // A null DeepMap leaves every path and flag as it was.
        if( _deepMap != null) {
            Context context = getContext();
            // Records this map as the latest one through DeepMap before reading its configs.
            DeepMap.setLatestDeepMap(context, _deepMap);
            MapResourcesConfig config = _deepMap.getMapResourceConfig(context);
            String socFolder = _deepMap.getInstalledPath(context);
            mapConfig = _deepMap.getMapConfig(context);
            atlasFile = socFolder + File.separator + config.getAtlas();
            cellFolder = socFolder + File.separator + config.getTiles();
            fontFile = socFolder + File.separator + config.getFont();
            sdfIconFile = socFolder + File.separator + config.getIcons();
            settingPath = socFolder + File.separator + config.getMapConfig() ;
            databasePath = socFolder + File.separator + config.getDatabase();
            styleFile = socFolder + File.separator + config.getMapStyle();
            ruleFile = socFolder + File.separator + config.getMapRule();
            // The paths are only stored here; raising this flag makes the renderer's next frame
            // pass them to nativeSetData, and until then camera and projection queries return
            // early.
            _isNeedNativeInitData = true;

            Log.v("DeepMap ", atlasFile);
            Log.v("DeepMap ", cellFolder);
            Log.v("DeepMap ", fontFile);
            Log.v("DeepMap ", sdfIconFile);
            Log.v("DeepMap ", settingPath);
            Log.v("DeepMap ", databasePath);
            Log.v("DeepMap ", styleFile);
            Log.v("DeepMap ", ruleFile);
            Log.v("DeepMap ", databasePath);
        }
    }

    /**
     * Stores the camera even when null, and a null camera returns before any native call.
     * Otherwise the values go straight to native code on the calling thread, with both speed
     * arguments fixed at 0 and the easing mode sent as its ordinal.
     */
    public void setCamera(HDMMapCamera mapCamera, boolean animated) {   //设置相机对象
        Log.d(TAG, "setCamera: " + _mapCamera);
        _mapCamera = mapCamera;
        if (_mapCamera == null) { return; }
        _mapCamera.attachToMapView(this);
        nativeSetCameraValues(
                mapCamera.getLookAt().getX(),
                mapCamera.getLookAt().getY(),
                mapCamera.getLookAt().getZ(),
                mapCamera.getBearingAngle(),
                mapCamera.getTiltBottom(),
                mapCamera.getTiltTop(),
                mapCamera.getDistance(),
                0,
                0,
                mapCamera.getEasingMode().ordinal(),
                mapCamera.getPerspective(),
                animated);
    }

    /**
     * Changes the stored bearing only when the heading differs by more than 5, to filter jitter;
     * e.g. a stored 90 and heading 94 keep 90, while heading 96 stores 96. Nothing happens before
     * a location has been set.
     */
    public void setBearing(float heading) {
        if (_userLocation == null) { return; }
        if (Math.abs(_userLocation.getBearing() - heading) > 5.0) {
            _userLocation.setBearing(heading);
        }
    }

    /**
     * Keeps the caller's Location itself rather than a copy, so later setBearing and
     * onAzimuthChanged calls change the caller's object as well.
     */
    public void updateLocation(Location _location) {   //更新位置
        _userLocation = _location;
    }

    // some view setting
    public void setUserTrackingMode( MapView.HDMUserTrackingMode userTrackingMode) {
        // Setting the current mode again returns before the delegate is told anything.
        if (_userTrackingMode == userTrackingMode) {
            return;
        }

        // The delegate runs before the field changes, so getUserTrackingMode still returns the old
        // mode inside the callback.
        if (_userTrackingModeChangedDelegate != null) {
            _userTrackingModeChangedDelegate.onUserTrackingModeChanged(userTrackingMode);
        }

        // When the old mode was active, the next tracking pass is forced even if the location is
        // unchanged, so a switch between active modes moves the camera at once.
        if (_userTrackingMode != MapView.HDMUserTrackingMode.HDMUserTrackingModeNone) {
            _forceUserTrackingUpdate = true;
        }
        Log.i(TAG, "set UserTrackingMode to" + userTrackingMode.name());
        _userTrackingMode = userTrackingMode;
    }

    public MapView.HDMUserTrackingMode getUserTrackingMode() {
        return _userTrackingMode;
    }

    public void setUserTrackingModeChangedDelegate(MapView.UserTrackingModeChangedDelegate userTrackingModeChangedDelegate) {
        _userTrackingModeChangedDelegate = userTrackingModeChangedDelegate;
    }

    public static boolean isUseMultiInstance() { return _useMultiInstance; }

    public static void setUseMultiInstance(boolean useMultiInstance) { _useMultiInstance = useMultiInstance; }

    /**
     * Zoom and rotation switches are checked in onTouchEvent before their detectors see an event;
     * tap, double tap, long press and tilt switches are checked inside their listeners.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        _zoomEnabled = zoomEnabled;
    }

    public void setDoubleTapEnabled(boolean doubleTapEnabled) {
        _doubleTapEnabled = doubleTapEnabled;
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        _longPressEnabled = longPressEnabled;
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        _rotationEnabled = rotationEnabled;
    }

    public void setTiltRotationEnabled(boolean _3DGestureEnabled) {
        _tiltRotationEnabled = _3DGestureEnabled;
    }

    public void setTapEnabled(boolean tapEnabled) {
        _tapEnabled = tapEnabled;
    }

    //--
    public String getDatabasePath(Context context){
        return this.databasePath;
    }


    public String getLocalizedFloorName(final float height,final String name) {
        return nativeGetLocalizedFloorName(height, name);
    }

    //===========================================================================================================
    // Common
    //===========================================================================================================

    private void handleUserTracking() {
        // Runs from onDrawFrame on every frame while a mode is active; a frame is skipped when the
        // location is within one meter of the last one applied, with the same bearing and no
        // forced update pending.
        if (_userLocation != null) {
            if (_previousLocation != null &&
                    _previousLocation.distanceTo(_userLocation) < 1.0 &&
                    _previousLocation.getBearing() == _userLocation.getBearing() &&
                    !_forceUserTrackingUpdate) {
                return;
            } else {
                // A copy is taken because _userLocation is the caller's object and its bearing is
                // changed in place; comparing against that same object would always look
                // unchanged.
                _previousLocation = new Location(_userLocation);
                _forceUserTrackingUpdate = false;
            }
            switch (_userTrackingMode) {
                case HDMUserTrackingModeFollow:
                    // Follow mode only recenters on the user, without animation.
                    moveToCenterCoordinate(_userLocation, false);
                    break;
                case HDMUserTrackingModeFollowWithHeading:
                    if (_userLocation != null) {
                        // Running camera animations are stopped before the position-and-bearing
                        // move is issued.
                        stopAllCameraAnimations();
                        // now apply bearing from compass manager (was set before in device azimuth listener)
                        Log.i(TAG, "handleUserTracking: bearing:" + _userLocation.getBearing());
                        // The bearing comes from the Location, which setBearing or
                        // onAzimuthChanged may have updated since the last frame.
                        moveToPositionWithBearingNative(_userLocation.getLongitude(), _userLocation.getLatitude(), _userLocation.getAltitude(), _userLocation.getBearing(), false);
                    }
                    break;
                case HDMUserTrackingModeFollowWithCourse:
                    // HDMUserTrackingModeFollowWithCourse is not implemented
                    Log.w(TAG, "HDMUserTrackingModeFollowWithCourse not implemented yet!");
                    break;
                default:
                    break;
            }
        } else {
            Log.i(TAG, " No position set for user tracking (yet)!");
        }
    }

    /**
     * The texture view is added at index 0, so any other children of this FrameLayout draw above
     * the map.
     */
    private void initTextureView(final Context context) { //初始化GLTextureView
        long tmpTimeBegin = System.currentTimeMillis();//获取时间
        mGLTextureView = new GLTextureView(context);//创建GLTextureView
        mGLTextureView.setEGLContextClientVersion(_glVersion);//设置OpenGl版本
        mGLTextureView.setPreserveEGLContextOnPause(true);//设置OPENGL上下文是否保存，Surfaceview被隐藏或者切换到后台资源会被回收
        // Asks for 8 bits for each of red, green, blue and alpha, a 24-bit depth buffer and no
        // stencil buffer.
        mGLTextureView.setEGLConfigChooser(8, 8, 8, 8, 24, 0);//设置颜色格式
        //初始化
        mRenderer = new Renderer();
        mGLTextureView.setRenderer(mRenderer);
        addView(mGLTextureView, 0);
        Log.e(TAG, "initTextureView: " + (System.currentTimeMillis() - tmpTimeBegin) + "ms");

    }

    private void initComponents(final Context context) {
        // This listener keeps its own pointer count between events so that onDown can notice when
        // the number of fingers changes.
        mDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            private int numTouches = 0;

            // Two fingers whose vertical gap is under 5% of the view height count as a tilt; e.g.
            // on a 1000-pixel-tall view, fingers at y 400 and 440 tilt, while 400 and 460 do not.
            private boolean isTiltRotation(MotionEvent motionEvent) {
                int numTouches = motionEvent.getPointerCount();
                if (numTouches != 2) { return false; }
                return (Math.abs(motionEvent.getY(0) - motionEvent.getY(1)) / getHeight()) < 0.05;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                // Only e2's absolute position is passed on; distanceX and distanceY are not used.
                float x = e2.getX();
                float y = e2.getY();
                // Panning and tilting are suppressed while a pinch or twist is running, and any
                // drag turns user tracking off.
                if (!_zooming && !_rotation) {
                    setUserTrackingMode(MapView.HDMUserTrackingMode.HDMUserTrackingModeNone);
                    if (_tiltRotation) {
                        // Tilt sends the absolute y scaled by -0.1, the same factor onDown uses
                        // for nativeStartTilt; e.g. y 300 sends -30.
                        nativeMoveTilt(0.1f * (-y));
                    } else {
                        nativeHandleMoveTouch(x, y);
                    }
                }
                return true;
            }

            @Override
            public void onShowPress(final MotionEvent e) {
            }

            // Taps are reported from onSingleTapConfirmed in the double-tap listener instead,
            // which fires only once a double tap has been ruled out.
            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(final MotionEvent e) {    //如果手指按在屏幕上
                float x = e.getX();
                float y = e.getY();
                //判断触摸点个数是否发生改变
                if (numTouches != e.getPointerCount()) {
                    //记录当前触摸点的个数
                    numTouches = e.getPointerCount();
                    if (isTiltRotation(e)) {
                        //两个触摸点且纵向间距很小时，此时触摸等同于摄像机倾斜
                        _tiltRotation = true;
                        _zooming = false;
                        _rotation = false;
                        nativeStartTilt(- 0.1f * (y));
                    } else {
                        //否则触摸等同于地图拖动
                        _tiltRotation = false;
                        nativeStartTouch(x, y);
                    }
                }
                // nativeStartTouch runs on every down event, resetting the touch anchor to this
                // point whether or not the pointer count changed.
                nativeStartTouch(x, y);
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                if (!_longPressEnabled) { return; }

                final float x = e.getX();
                final float y = e.getY();
                // The coordinates are copied into finals and the native call is queued through the
                // texture view rather than made on this thread; the single-tap and double-tap
                // handlers below follow the same pattern.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleLongPressTap(x, y);
                    }
                });
            }
        });

        mDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                // Returning false while taps are disabled leaves the event unconsumed.
                if (!_tapEnabled) { return false; }

                final float x = e.getX();
                final float y = e.getY();
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleSingleTap(x, y);
                    }
                });
                return true;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                if (!_doubleTapEnabled) { return false; }

                final float x = e.getX();
                final float y = e.getY();
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleDoubleTap(x, y);
                    }
                });
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(final MotionEvent e) {
                return false;
            }
        });

        // onScaleBegin resets the touch anchor to the pinch focus and sets _zooming, which keeps
        // onScroll from panning until onScaleEnd clears it.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(final ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                //开始缩放的时候调用native方法
                nativeHandleStartScale(scaleFactor);
                float x = detector.getFocusX();
                float y = detector.getFocusY();
                //初始化手指触摸点
                nativeStartTouch(x, y);
                _zooming = true;
                return true;
            }

            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                if (_zooming) {
                    // The focus point is moved as well as scaled, so the map follows the midpoint
                    // of the fingers during a pinch.
                    nativeHandleScale(scaleFactor);
                    //计算触摸中心点
                    float x = detector.getFocusX();
                    float y = detector.getFocusY();
                    nativeHandleMoveTouch(x, y);
                }
                // Returning false makes the detector keep measuring from the last accepted event,
                // so the next scale factor is cumulative rather than a per-event step.
                return false;
            }

            @Override
            public void onScaleEnd(final ScaleGestureDetector detector) {
                nativeHandleStopScale();
                _zooming = false;
            }
        });
        // Quick scale, a double tap followed by a drag, only exists from KitKat on, so it is
        // switched on there only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mScaleGestureDetector.setQuickScaleEnabled(true);
        }

        // Angles arrive in degrees and reach native code as radians with the sign flipped; e.g. 90
        // degrees sends about -1.571.
        mRotationGestureDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
            @Override
            public void OnRotationStart(final RotationGestureDetector mRotationDetector) {
                float radians = (float) Math.toRadians(mRotationDetector.getAngle());
                nativeHandleRotateStart(- radians);
                _rotation = true;
            }

            @Override
            public void OnRotation(final RotationGestureDetector mRotationDetector) {
                if (_rotation) {
                    float radians = (float) Math.toRadians(mRotationDetector.getAngle());
                    nativeHandleRotate(- radians);
                }
            }

            @Override
            public void OnRotationEnd(final RotationGestureDetector mRotationDetector) {
                // Clearing _rotation lets onScroll pan again; no native stop call is made.
                _rotation = false;
            }
        });

        mGesturesManager = new GesturesManager(context);
        // Each shove step tilts by the sum of both deltas times 0.125; e.g. deltas 8 and 4 send
        // 1.5.
        mGesturesManager.setShoveGestureListener(new ShoveGestureDetector.OnShoveGestureListener() {
            @Override
            public boolean onShove(ShoveGestureDetector detector, float deltaX, float deltaY) {
                if (!_tiltRotationEnabled) { return false; }
                nativeMoveTilt((deltaX + deltaY) * 0.125f);
                _tiltRotation = true;
                return true;
            }

            @Override
            public boolean onShoveBegin(ShoveGestureDetector detector) {
                if (! _tiltRotationEnabled) { return false; }
                // A shove start begins the tilt from the detector's pixel delta and sets
                // _tiltRotation, which makes onScroll tilt instead of pan.
                nativeStartTilt(detector.getDeltaPixelSinceLast());
                _tiltRotation = true;
                return true;
            }

            @Override
            public void onShoveEnd(ShoveGestureDetector detector, float deltaX, float deltaY) {
                // Ending resets the native tilt start to 0 and hands scrolling back to panning;
                // nothing happens when tilting is disabled.
                if (_tiltRotationEnabled) {
                    nativeStartTilt(0);
                    _tiltRotation = false;
                }
            }
        });
    }

    public void reloadMap() {
        nativeReloadMap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A redraw is requested for every event, including while touches are disabled.
        postInvalidate();  //刷新View
        // While data is loading or has failed, events go to the FrameLayout's default handling and
        // no detector sees them.
        if (_touchesDisabled) { return super.onTouchEvent(event); }
        // The shove manager sees every event, but its result is not part of the returned value.
        mGesturesManager.onTouchEvent(event);
        // Each detector result is computed into its own variable before the OR. A short-circuit
        // expression would stop later detectors from seeing the event and break their gesture
        // state. The rotation detector only receives events while _rotationEnabled is true, and the
        // scale detector only while _zoomEnabled is true.
        boolean retGesture = mDetector.onTouchEvent(event);
        boolean retRotation = _rotationEnabled ? mRotationGestureDetector.onTouchEvent(event) : false;     //旋转
        boolean retScale = _zoomEnabled ? mScaleGestureDetector.onTouchEvent(event) : false;      //缩放
        return retGesture || retScale || retRotation;
    }

    public void resetNorth() {
        resetNorth(false);
    }

    /**
     * Resets the heading by setting direction 0, queued the same way as setDirection.
     */
    public void resetNorth(boolean animated) {
        setDirection(0, animated);
    }

    /**
     * The returned long is a handle to native state that loadMapState and eraseMapState take back.
     */
    public long saveMapState() {
        return nativeSaveMapState();
    }

    public void loadMapState(long state) {
        nativeLoadMapState(state);
    }

    /**
     * 销毁由saveMapState()保存的状态
     *
     * @param savedState 需要销毁的state指针
     */
    public void eraseMapState(long savedState) {
        nativeEraseMapState(savedState);
    }

    /**
     * True only after data has reached native code with no reload pending; a surface loss makes it
     * false until the next frame sends the data again.
     */
    public boolean isInitialized() {
        return _isInited && !_isNeedNativeInitData;
    }

    public void setStyle(String _styleString) {
        nativeSetStyle(_styleString);
    }

    public void reloadStyle() {
        nativeUpdateStyle();
    }

    public void setStyle(String _style, String unused) {
        nativeSetStyle(_style, unused);
    }

    public void setFeatureStyle(String styleName, String attributeName, String attributeValue) {
        setFeatureStyle(styleName, attributeName, attributeValue, true);
    }

    public void setFeatureStyle(String styleName, String attributeName, String attributeValue, boolean refresh) {
        nativeSetFeatureStyle(styleName, attributeName, attributeValue, refresh);
    }

    public void setMapLabelLocale(String locale) {
        nativeSetMapLabelLocale(locale);
    }

    /**
     * The first pair is the center's latitude and longitude; the second adds span x to latitude
     * and span y to longitude, so center latitude 10, longitude 20 with span (1, 2) sends 10, 20,
     * 11, 22.
     */
    public void setRegion(HDMMapRegion region, boolean redraw) {
        nativeSetRegion(region.center.getLatitude(),
                region.center.getLongitude(),
                region.center.getLatitude() + region.coordinateSpan.getX(),
                region.center.getLongitude() + region.coordinateSpan.getY(),
                redraw);
    }

    /**
     * Queued through the texture view, so the native move runs there; when the view is null the
     * move is dropped.
     */
    public void moveToPosition(final double longitude, final double latitude, final double altitude, final boolean animated) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                moveToPositionNative(longitude, latitude, altitude, animated);
            }
        });
    }

    public void moveToPosition(final double longitude, final double latitude, final double altitude, final double radius, final boolean animated) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                moveToPositionWithRadiusNative(longitude, latitude, altitude,
                        radius, animated);
            }
        });
    }

    /**
     *
     * @param longitude Longitude of position
     * @param latitude Latitude of position
     * @param animated Whether or not to animate the transition
     */
    public void moveToCenterCoordinate(final double longitude,
                                       final double latitude,
                                       final boolean animated) {
        moveToCenterCoordinate(longitude, latitude, 0.0, animated);
    }

    /**
     * 指定目标中心点坐标
     * @param longitude Longitude of position
     * @param latitude  Latitude of position
     * @param animated 是否动画
     * @param radius 半径
     */
    public void moveToCenterCoordinate(final double longitude,
                                       final double latitude,
                                       final double radius,
                                       final boolean animated) {
        // Unlike moveToPosition, this calls native code directly on the calling thread;
        // handleUserTracking reaches it from onDrawFrame.
        moveToCoordinateWithRadiusNative(longitude, latitude, radius, animated);
    }

    /**
     * 指定目标中心点坐标
     * @param location 坐标参数整合类
     * @param animated 是否动画
     */
    public void moveToCenterCoordinate(Location location, boolean animated){
        // A null location is ignored.
        if(location != null){
            moveToCenterCoordinate(location.getLongitude(), location.getLatitude(), animated);
        }
    }

    /**
     * These feature moves go straight to native code on the calling thread.
     */
    public void moveToFeatureWithOriginalSerial(String serialNumber, boolean animated) {
        moveToFeatureSerialNative(serialNumber, animated);
    }

    public void moveToFeature(long featureId, boolean animated) {
        moveToFeatureNative(featureId, animated);
    }

    public void moveToFeature(long featureId, double radius, boolean animated) {
        moveToFeatureWithRadiusNative(featureId, radius, animated);
    }

    public void moveToFeaturesWithOriginalSerials(String[] serialNumbers, boolean animated) {
        moveToFeaturesSerialsNative(serialNumbers, animated);
    }

    public void moveToFeatures(long[] featureIds, boolean animated) {
        moveToFeaturesNative(featureIds, animated);
    }

    public HDMVec3 getFeatureCoordinateById(long featureId) {
        // Slots 0 to 2 of the native array become x, y and z.
        double[] coordinate = nativeGetFeatureCoordinateById(featureId);
        return new HDMVec3(coordinate[0], coordinate[1], coordinate[2]);
    }

    public List<Long> getFeatureIdsWithSql(String query) {
        // Each id is boxed into the list in the order native code returned them.
        long[] ids = nativeGetFeatureIdsWithSql(query);
        List<Long> ret = new ArrayList<>();
        for(long id : ids){
            ret.add(id);
        }
        return ret;
    }

    public long getFeatureIdFromOriginalSerial(String serialNumber) {
        return nativeGetFeatureIdFromOriginalSerial(serialNumber);
    }

    /**
     * Queued, so getLevel can still return the old level right after this call.
     */
    public void setLevel(final int level) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                setLevelNative(level);
            }
        });
    }

    public HDMFeature getFeatureWithId(long featureId){
        return nativeGetFeatureWithId(featureId);
    }

    public void selectFeatureWithOriginalSerial(String serialNumber) {
        // The serial is resolved to an id first, and whatever id the lookup returns is the one
        // stored for replay.
        long featureId = getFeatureIdFromOriginalSerial(serialNumber);
        selectFeatureWithId(featureId);
    }

    public void selectFeatureWithId(long featureId){
        // The id is recorded before the native call so onFinishLoad can select it again after a
        // reload.
        selectedSet.add(featureId);
        selectFeatureNative(featureId);
    }

    public void deselectFeatureWithOriginalSerial(String serialNumber) {
        long featureId = getFeatureIdFromOriginalSerial(serialNumber);
        deselectFeatureWithId(featureId);
    }

    public void deselectFeatureWithId(long featureId){
        // Removing the id stops it from being selected again after a reload.
        selectedSet.remove(featureId);
        nativeDeselectFeature(featureId);
    }

    public void highlightFeatureWithOriginalSerial(String serialNumber) {
        long featureId = getFeatureIdFromOriginalSerial(serialNumber);
        highlightFeatureWithId(featureId);
    }

    public void highlightFeatureWithId(long featureId){
        // The id is recorded so onFinishLoad can highlight it again after a reload.
        highlightedSet.add(featureId);
        nativeHighlightFeature(featureId);
    }

    public void unHighlightFeatureWithOriginalSerial(String serialNumber) {
        long featureId = getFeatureIdFromOriginalSerial(serialNumber);
        unHighlightFeatureWithId(featureId);
    }

    public void unHighlightFeatureWithId(long featureId){
        // Removing the id stops it from being highlighted again after a reload.
        highlightedSet.remove(featureId);
        nativeUnHighlightFeature(featureId);
    }

    public void zoomInToFeatureWithOriginalSerial(String serialNumber, boolean animated) {
        zoomInToFeatureWithOriginalSerialNative(serialNumber, animated);
    }

    public void zoomInToFeatureWithId(long featureId, boolean animated) {
        zoomInToFeatureWithIdNative(featureId, animated);
    }

    public void removeFeature(long featureId) {
        removeCustomObjectNative(featureId);
    }

    /**
     * Showing and hiding always ask native code to refresh.
     */
    public void showFeature(String serialNumber) {
        nativeShowFeature(serialNumber, true);
    }

    public void hideFeature(String serialNumber) {
        nativeHideFeature(serialNumber, true);
    }

    /**
     * Queued through the texture view like setLevel, so an animated turn starts from there.
     */
    public void setDirection(final double direction, final boolean animated) {

        queueEvent(new Runnable() {
            @Override
            public void run() {
                setDirectionNative(direction, animated);
            }
        });
    }

    public void zoomToDistance(double zoomDistance, boolean animated) {
        nativeZoomToDistance(zoomDistance, animated);
    }

    public void set3DMode(final boolean isEnable, final boolean animated) {
        set3DModeNative(isEnable, animated);
    }

    public void setFeatureAttribute(String attributeName, String attributeValue, String serialNumber) {
        nativeSetFeatureAttribute(attributeName, attributeValue, serialNumber);
    }

    public void setFeatureAttribute(String attributeName, String attributeValue, String serialNumber, boolean refresh) {
        nativeSetFeatureAttribute(attributeName, attributeValue, serialNumber, refresh);
    }

    public void setFeatureAttribute(String attributeName, String attributeValue, long featureId) {
        nativeSetFeatureAttribute(attributeName, attributeValue, featureId);
    }

    public void setFeatureAttribute(String attributeName, String attributeValue, long featureId, boolean refresh) {
        nativeSetFeatureAttribute(attributeName, attributeValue, featureId, refresh);
    }

    /**
     * The two-argument global setter and remover refresh by default.
     */
    public void setGlobalAttribute(String attributeName, String attributeValue) {
        nativeSetGlobalAttribute(attributeName, attributeValue, true);
    }

    public void setGlobalAttribute(String attributeName, String attributeValue, boolean refresh) {
        nativeSetGlobalAttribute(attributeName, attributeValue, refresh);
    }

    public void removeFeatureAttribute(String attributeName, long featureId) {
        nativeRemoveFeatureAttribute(attributeName, featureId);
    }

    public void removeFeatureAttribute(String attributeName, long featureId, boolean refresh) {
        nativeRemoveFeatureAttribute(attributeName, featureId, refresh);
    }

    public void removeFeatureAttribute(String attributeName, String serialNumber) {
        nativeRemoveFeatureAttribute(attributeName, serialNumber);
    }

    public void removeFeatureAttribute(String attributeName, String serialNumber, boolean refresh) {
        nativeRemoveFeatureAttribute(attributeName, serialNumber, refresh);
    }

    public void removeGlobalAttribute(String attributeName) {
        nativeRemoveGlobalAttribute(attributeName, true);
    }

    public void removeGlobalAttribute(String attributeName, boolean refresh) {
        nativeRemoveGlobalAttribute(attributeName, refresh);
    }

    //
    public void stopAllCameraAnimations() {
        nativeStopAllCameraAnimations();
    }

    /**
     * Both overloads post message 0 to CameraHandler, which requests a render before notifying the
     * delegate on the main looper; the coordinate arguments of the second overload are not used.
     */
    public void onCameraChanged() {
        _handlerCamera.sendEmptyMessage(0);
    }

    public void onCameraChanged(double longitude, double latitude, double altitude) {
        _handlerCamera.sendEmptyMessage(0);
    }

    /**
     * Calls the delegate directly on the calling thread, skipping the handler and the render
     * request.
     */
    public void forceCameraChanged() {
        if (_cameraDelegate != null) {
            _cameraDelegate.onCameraChanged();
        }
    }

    /**
     * Drives the native side through the GL surface lifecycle of the texture view: create, resize,
     * draw and destroy.
     */
    private class Renderer implements GLTextureView.Renderer {

        boolean isCreated = false;  //地图数据是否已经设置到native

        //创建OPENGL的回调函数
        @Override
        public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
            Log.d(TAG, "onSurfaceCreated: " + Thread.currentThread());
            // Native state is created for the chosen GLES version, and the flag makes the next
            // frame pass the stored paths again.
            nativeCreate(_glVersion, new Object());
            _isNeedNativeInitData = true;
        }
        //OPENGL大小发生变化时的回调函数
        @Override
        public void onSurfaceChanged(final GL10 gl, int width, int height) {
            Log.d(TAG, "onSurfaceChanged: " + width + " " + height + " " + Thread.currentThread());
            // The stored size is updated after the native resize.
            nativeResize(width, height);
            _width = width;
            _height = height;
        }
        //每帧绘制的主要方法
        @Override
        public void onDrawFrame(final GL10 gl) {
            //判断是否需要初始化地图数据
            if (_isNeedNativeInitData) {
                Log.d(TAG, "onNativeInit: " + Thread.currentThread());
                // Data is sent only when both the atlas and font paths are non-empty; otherwise
                // the flag is still cleared, so later frames render with no data set and _isInited
                // stays false.
                if(!(TextUtils.isEmpty(atlasFile)) && (!TextUtils.isEmpty(fontFile))){
                    nativeSetData(cellFolder, atlasFile, fontFile,
                            sdfIconFile, styleFile, settingPath, databasePath );
                    _isInited = true;
                    isCreated = true;
                }
                _isNeedNativeInitData = false;
            }
            //如果设置了UserTrackingMode，则进行本地的UserTracking操作
            if (_userTrackingMode != MapView.HDMUserTrackingMode.HDMUserTrackingModeNone) {
                handleUserTracking();
            }

            // The volatile flag is read again here; rendering is skipped only if it was raised
            // after the block above cleared it.
            if(!_isNeedNativeInitData) {
                nativeRender();
            }
        }

        @Override
        public void onSurfaceDestroyed(final GL10 gl) {
            // The camera and level are read here, before nativeDestroy, so that onFinishLoad can
            // restore them once the data has been loaded again. Both are stored in _savedCamera and
            // _savedLevel.
            _savedCamera = getCamera();
            _savedLevel = getLevelNative();

            // Raising the flag before nativeDestroy makes getCamera and projectPoints return early
            // instead of querying destroyed native state.
            _isNeedNativeInitData = true;
            Log.d(TAG, "onSurfaceDestroyed: " + Thread.currentThread());
            nativeDestroy();
            // isGLContextAlive reports false from here until a frame sends data again.
            isCreated = false;
        }
    }

    // native methods
    private native void nativeSetData(String cellPath,
                                      String atlasPath,
                                      String fontPath,
                                      String sdfIconPath,
                                      String stylePath,
                                      String settingFile,
                                      String databaseFile);

    //data
    private native void nativeCreate(int glesVersion, Object assetManager);

    private native void nativeDestroy();

    /**
     * Returns the array that getCamera and getClonedCamera decode by fixed slot.
     */
    private native double[] nativeGetCameraValues();

    private native int getLevelNative();

    private native int nativeGetMaximumLevel();

    private native int nativeGetMinimumLevel();

    private native float nativeGetDistance();

    private native float nativeMapFloorHeight();

    /**
     * Returns the center and corner offsets that getMapBounds reads.
     */
    private native double[] nativeGetMapBoundsUTM();    //native获取地图边界的方法

    private native double[] nativeGetMapCenter();

    private native String nativeGetLocalizedFloorName(float floorHeight, String originalFloorName);

    private native void nativeResize(int width, int height);

    // customer add Feature
    private native int addCustomLineNative(double[] pointList, int pointCount, String jsonStr);
    private native int addRoutingLineNative(double[] pointList, int pointCount, String jsonStr);
    /**
     * Takes the ring count, the points per ring and flat x, y pairs, as packed by
     * createPolygonFeature.
     */
    private native long nativeCreatePolygonFeature(int subPolygonCount, int[] eachSubPolygonPointCount, double[] polygonPointList, String extraInfo, float zMin, float zMax);

    private native void removeCustomObjectNative(long uniqueKey);

    private native void nativeSetFeatureAttribute(String name, String data, long id);

    private native void nativeSetFeatureAttribute(String name, String data, long id, boolean refresh);

    private native void nativeSetFeatureAttribute(String name, String data, String id);

    private native void nativeSetFeatureAttribute(String name, String data, String id, boolean refresh);

    private native void nativeRemoveFeatureAttribute(String name, long id);

    private native void nativeRemoveFeatureAttribute(String name, long id, boolean refresh);

    private native void nativeRemoveFeatureAttribute(String name, String id);

    private native void nativeRemoveFeatureAttribute(String name, String id, boolean refresh);

    private native void nativeSetGlobalAttribute(String name, String data, boolean refresh);

    private native void nativeRemoveGlobalAttribute(String name, boolean refresh);

    /**
     * setCamera always passes 0 for rspeed and tspeed, and easymode carries an enum ordinal.
     */
    private native void nativeSetCameraValues(double targetX, double targetY, double targetZ, double rotateZ, double tiltMin, double tiltMax, double distance, double rspeed, double tspeed, int easymode, boolean persp, boolean transition);

    private native void zoomInToFeatureWithIdNative(long featureId, boolean animated);

    private native void zoomInToFeatureWithOriginalSerialNative(String serialNumber, boolean animated);

    private native void nativeHighlightFeature(long tid);

    private native void nativeUnHighlightFeature(long tid);

    private native void selectFeatureNative(long tid);

    private native void nativeDeselectFeature(long tid);

    private native void nativeSetStyle(String styleName);

    private native void nativeReloadMap();

    private native void nativeUpdateStyle();

    private native void nativeSetStyle(String styleName, String unused);

    private native HDMFeature nativeGetFeatureWithId(long tileId);

    private native void nativeSetFeatureStyle(String styleName, String attributeName, String attributeValue, boolean refresh);

    private native void nativeSetRegion(double area0_x, double area0_y, double area1_x, double area1_y, boolean redraw);

    private native long[] nativeAddFeaturesFrom(String fileName);

    private native void nativeSetMapLabelLocale(String locale);

    // rendering
    private native void nativeRender();

    private native void nativeStartTilt(float turn);

    private native void nativeMoveTilt(float turn);

    private native void moveToCoordinateWithRadiusNative(double longitude, double latitude, double radius, boolean animated);

    private native void nativeStartTouch(float px, float py);

    private native void nativeHandleDoubleTap(float x, float y);

    private native void nativeHandleStartScale(float scale);

    private native void nativeHandleScale(float scale);

    private native void nativeHandleStopScale();

    private native void nativeHandleRotate(float radians);

    private native void nativeHandleRotateStart(float radians);

    private native void nativeHandleLongPressTap(float xpos, float ypos);

    private native void nativeHandleSingleTap(float xpos, float ypos);

    private native void nativeHandleMoveTouch(float px, float py);

    private native void nativeSetBearing(double bearing);

    private native void nativeSetBearingAnimated(double bearing, boolean animated);

    private native void nativeLowMemory();

    private native void moveToPositionNative(double longitude, double latitude, double altitude, boolean animated);

    private native void moveToPositionWithRadiusNative(double longitude, double latitude, double altitude, double radius, boolean animated);

    private native void moveToPositionWithBearingNative(double longitude, double latitude, double altitude, double bearing, boolean animated);

    private native void moveToFeatureSerialNative(String serialNumber, boolean animated);

    private native void moveToFeatureNative(long featureId, boolean animated);

    private native void moveToFeatureWithRadiusNative(long featureId, double radius, boolean animated);

    private native void moveToFeaturesSerialsNative(String[] serialNumbers, boolean animated);

    private native void moveToFeaturesNative(long[] featureIds, boolean animated);

    private native void nativeShowFeature(String tile_feature_id, boolean refresh);

    private native void nativeHideFeature(String tile_feature_id, boolean refresh);

    private native void nativeZoomToDistance(double zoomDistance, boolean animated);

    private native void nativeStopAllCameraAnimations();

    private native void setLevelNative(int level);

    private native void set3DModeNative(boolean isEnable, boolean animated);

    private native void setDirectionNative(double direction, boolean animated);

    /**
     * The Java callers read results back from the array they passed in, so these projection calls
     * fill it in place; pointCount is the number of x, y, z triples, not the array length.
     */
    private native void projectionPointsNative(double[] pointList, int pointCount);

    private native void projectionApiToDisplayNative(double[] pointList, int pointCount);

    private native void projectionDisplayToApiNative(double[] pointList, int pointCount);

    //  data feature fetcher
    private native double[] nativeGetFeatureCoordinateById(long featureId);

    private native long[] nativeGetFeatureIdsWithSql(String query);

    private native long nativeGetFeatureIdFromOriginalSerial(String serialNumber);

    private native long nativeSaveMapState();

    private native void nativeLoadMapState(long savedState);

    private native void nativeEraseMapState(long savedState);

    /**
     * Bound to the main looper, so camera delegate callbacks run on the main thread whichever
     * thread sent the message.
     */
    private class CameraHandler extends Handler {

        public CameraHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NativeMapView.this.requestRender();
            if (NativeMapView.this._cameraDelegate != null) {
                NativeMapView.this._cameraDelegate.onCameraChanged();
            }
        }
    }

    /**
     * Does nothing if the texture view has not been created.
     */
    private void requestRender() {
        if (mGLTextureView != null) {
            mGLTextureView.requestRender();
        }
    }

    /**
     * When the texture view is null the runnable is dropped, so the queued call never runs.
     */
    private void queueEvent(Runnable runnable) {
        if (mGLTextureView != null) {
            mGLTextureView.queueEvent(runnable);
        }
    }

    //====================================================================
    //compass callback
    //====================================================================

    @Override
    public void onAzimuthChanged(float azimuth) {
        // Writes the compass azimuth into the current location's bearing with no threshold, unlike
        // setBearing; handleUserTracking sees it as a bearing change on the next frame.
        if (_userLocation != null) {
            _userLocation.setBearing(azimuth);
        }
    }

    //====================================================================
    //projection methods
    //====================================================================
    public void projectPoints(HDMVec3 []points){
        // Returns with the points untouched when the array is null or native data is still
        // pending.
        if(points==null||_isNeedNativeInitData)
            return;
        else{
            // Points are packed as x, y, z triples for the native call.
            double[] pointsData = new double[points.length *3];
            for (int i = 0; i < points.length; i++) {
                HDMVec3 tmpPoint = points[i];
                pointsData[i * 3] = tmpPoint._x;
                pointsData[i * 3 + 1] = tmpPoint._y;
                pointsData[i * 3 + 2] = tmpPoint._z;
            }
            projectionPointsNative(pointsData,points.length);
            for (int i = 0; i <points.length ; i++) {
                // Native x and y come back as fractions of the view; x is scaled by width and y is
                // flipped from bottom-up to top-down, so height 1000 and y 0.25 give 750.
                points[i] = new HDMVec3(pointsData[i * 3] * getWidth(),
                        getHeight()-pointsData[i * 3 + 1] * getHeight(),
                        pointsData[i * 3 + 2]);
            }
        }
    }

    /**
     * Wraps one point in an array and returns whatever the array form left in it; a null point
     * comes back null.
     */
    public HDMVec3 projectApiToDisplayCoordinate(HDMVec3 point) {
        HDMVec3[] points = new HDMVec3[1];
        points[0] = point;
        projectApiToDisplayCoordinate(points);
        return points[0];
    }

    public void projectApiToDisplayCoordinate(HDMVec3[] points){
        String msg = "projectApiToDisplayCoordinate ";
        // A null array returns quietly and an empty one logs a warning; a null element stops
        // before the native call and leaves every point unchanged.
        if (points == null) {
            return;
        } else if (points.length == 0) {
            Log.w(TAG, msg + "no coordinates given!!! ");
            return;
        } else {
            double[] pointsData = new double[points.length * 3];
            for (int i = 0; i < points.length; i++) {
                if (points[i] == null) {
                    Log.w(TAG, msg + "no/invalid coordinates given!!! ");
                    return;
                } else {
                    HDMVec3 tmpPoint = points[i];
                    pointsData[i * 3] = tmpPoint.getX();
                    pointsData[i * 3 + 1] = tmpPoint.getY();
                    pointsData[i * 3 + 2] = tmpPoint.getZ();
                }
            }
            projectionApiToDisplayNative(pointsData, points.length);
            for (int i = 0; i < points.length; i++) {
                // Unlike projectPoints, results are stored as native code wrote them, with no
                // scaling by the view size.
                points[i] = new HDMVec3(pointsData[i * 3],
                        pointsData[i * 3 + 1],
                        pointsData[i * 3 + 2]);
            }
        }
    }

    public HDMVec3 projectDisplayToApiCoordinate(HDMVec3 point) {
        HDMVec3[] points = new HDMVec3[1];
        points[0] = point;
        projectDisplayToApiCoordinate(points);
        return points[0];
    }

    /**
     * Converts display coordinates in place, replacing each array element with a new HDMVec3 built
     * from the native results; only a null array is filtered out.
     */
    public void projectDisplayToApiCoordinate(HDMVec3[] points) {
        if (points == null) {
            return;
        }
        int count = points.length;
        double[] coordinates = new double[count * 3];
        for (int i = 0; i < points.length; i++) {
            HDMVec3 coordinate = points[i];
            coordinates[i * 3] = coordinate._x;
            coordinates[i * 3 + 1] = coordinate._y;
            coordinates[i * 3 + 2] = coordinate._z;
        }

        projectionDisplayToApiNative(coordinates, count);
        for (int i = 0; i < count; i++) {
            points[i] = new HDMVec3(coordinates[i * 3], coordinates[i * 3 + 1], coordinates[i * 3 + 2]);
        }
    }

    /**
     * Flattens all rings into one x, y array and keeps the per-ring counts so native code can
     * split them; e.g. rings of 4 and 3 points give counts [4, 3] and 14 doubles.
     */
    public long createPolygonFeature(HDMPolygonFeature polygonFeature) {
        int ringCount = polygonFeature.linearRings.size();
        int[] pointCounts = new int[ringCount];
        int index = 0;
        int pointCount = 0;
        for (ArrayList<HDMVec2> ring : polygonFeature.linearRings) {
            pointCounts[index++]= ring.size();
            pointCount += ring.size();
        }
        double[] pointData = new double[pointCount * 2];
        index = 0;
        for (ArrayList<HDMVec2> ring : polygonFeature.linearRings) {
            for (HDMVec2 v: ring) {
                pointData[index++] = v.getX();
                pointData[index++] = v.getY();
            }
        }
        // The feature type string is passed as the extra-info argument, with zmin and zmax as the
        // height range.
        return nativeCreatePolygonFeature(ringCount, pointCounts, pointData, polygonFeature.getFeatureType(), polygonFeature.zmin, polygonFeature.zmax);
    }

    /**
     * Packs the points as x, y, z triples; the int that native code returns is widened to long.
     */
    public long createRoutingLineFeature(HDMVec3[] points, String jsonStr) {
        int count = points.length;
        double[] pointData = new double[count * 3];
        for (int i = 0; i < points.length; i++) {
            HDMVec3 point = points[i];
            pointData[i * 3] = point._x;
            pointData[i * 3 + 1] = point._y;
            pointData[i * 3 + 2] = point._z;
        }
        // The point count goes in the pointCount parameter, and points are packed as x, y, z triples.
        return addRoutingLineNative(pointData, count, jsonStr);
    }

    //====================================================================
    // file feature adding
    //====================================================================

    /**
     * ADD JSON or MESH files
     * @param filenameInAsset the name of the asset file
     * @return long[] - array of unique custom object keys { uniqueKey0, uniqueKey1, uniqueKey2,...... }
     */
    public long[] addFeaturesFrom(String filenameInAsset) {
        // Native code takes a file path, so the asset and the other files in its folder are first
        // copied into the cache directory; a null name returns an empty array.
        if (filenameInAsset == null) {
            Log.e(TAG, "addFeaturesFrom geojson file is null!");
            return new long[0];
        }

        // A bare name uses a dot plus a separator as its folder, while a name such as
        // meshes/a.json uses meshes.
        String internalCachePath = "." + File.separator;

        if (filenameInAsset.contains(File.separator)) {
            internalCachePath = filenameInAsset.substring(0, filenameInAsset.lastIndexOf(File.separator));
        }
        Log.i(TAG, "addFeaturesFrom: path is: " + internalCachePath );

        String[] files = null;

        try {
            // Every file in that asset folder is listed for copying, not just the requested one,
            // so sibling files end up beside it in the cache.
            files = getContext().getAssets().list(internalCachePath);
        } catch (IOException e) {
            e.printStackTrace();
            return new long[0];
        }

        File destFolder = new File(getContext().getCacheDir() + File.separator + internalCachePath + File.separator);
        if (!destFolder.exists()) {
            // A failed mkdirs is only logged; the copy below then fails to open its output and the
            // call returns an empty array.
            if (!destFolder.mkdirs()) {
                Log.e(TAG, "Can not write to cache dir. No permissions given?");
            }
        }

        for (String f : files) {
            File outFile = new File(getContext().getCacheDir() + File.separator + internalCachePath + File.separator + f);
            // Files already in the cache are not copied again, so a changed asset with the same
            // name keeps the earlier cached copy.
            if (!outFile.exists()) {
                try {
                    Log.i(TAG, "Copying json/mesh file: " + outFile.getPath());
                    // try-with-resources closes both streams even when a read or write throws, and
                    // the data is copied in 8 KB chunks; any failure ends the whole call with an
                    // empty array.
                    try (InputStream f_in = getContext().getAssets().open(internalCachePath + File.separator + f);
                         FileOutputStream f_out = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = f_in.read(buffer)) != -1) {
                            f_out.write(buffer, 0, n);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while copying json file(s) and meshes to cache dir. ");
                    e.printStackTrace();
                    return new long[0];
                }
            }
        }

        if (!filenameInAsset.startsWith(File.separator)) {
            filenameInAsset = File.separator + filenameInAsset;
        }

        File targetFile = new File(getContext().getCacheDir().getPath() + filenameInAsset);

        // An asset that was not among the listed files, or was not copied, ends here with an empty
        // array.
        if (!targetFile.exists()) {
            Log.e(TAG, "Error while loading json file. File was not found in cache dir: " + targetFile.getPath());
            return new long[0];
        }

        // Native code returns one key per added object, the kind of unique key that removeFeature
        // passes to removeCustomObjectNative.
        return nativeAddFeaturesFrom(targetFile.getPath());
    }
}
