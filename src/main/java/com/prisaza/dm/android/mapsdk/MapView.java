/*
 * Hosts a native map view inside a RelativeLayout and layers a load spinner, a logo, a
 * legal-notice label, a compass and a full-size annotation container over it. Map data is
 * installed by AsyncTask subclasses whose results reach the native view and, through
 * mDeepMapCallback, this view's deepMap; the load delegate's onFinishLoad then starts routing
 * initialization and fires the ReadyDelegate. Routing turns API coordinates into display
 * coordinates and then into Router points, and routes come back as line features. The host must
 * forward lifecycle calls: onResume installs the native delegates, onStop clears them, onPause
 * drops annotations and onDestroy cancels tasks and detaches the native view.
 */
package com.prisaza.dm.android.mapsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisaza.dm.android.annotation.UserLocationAnnotation;
import com.prisaza.dm.android.compass.CompassManager;
import com.prisaza.dm.android.compass.CompassView;
import com.prisaza.dm.android.routing.MapRouteInfo;
import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.Router;
import com.prisaza.dm.android.utils.AndroidUtils;
import com.prisaza.dm.android.utils.DeepMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Most public methods forward to _deepNativeMapView, which init assigns; the class itself keeps
 * only the UI children, the delegates, the navigation path and the user location around those
 * calls.
 */
public class MapView extends RelativeLayout {

    /**
     * Background given to the native view in init; setMapBackgroundColor replaces it later.
     */
    static final int DEFAULT_MAP_BACKGROUND_COLOR = 0xf4f3f0;

    private static final String TAG = "sdk::MapView";

    /**
     * Assigned in init from NativeMapView.getInstance, so it is non-null once construction ends;
     * its getParent tells onStop and onDestroy whether this MapView still holds it.
     */
    NativeMapView _deepNativeMapView = null;
    /**
     * Set by every load method and by setReadyDelegate; onFinishLoad calls it, and loadAsync calls
     * it directly when the native data is already initialized.
     */
    ReadyDelegate _readyDelegate = null;
    /**
     * Created once in init and given to the native view in init and again in onResume; onStop
     * takes it away.
     */
    LoadDelegate _deepLoadDelegate = null;
    /**
     * The caller's tap delegate, kept so onResume can hand it back to the native view after onStop
     * cleared it.
     */
    TapDelegate _deepTapDelegate = null;
    /**
     * The caller's camera delegate; the native view never receives it directly, only
     * mCameraDelegate, which calls it last.
     */
    CameraDelegate _deepCameraDelegate = null;

    /**
     * Internal camera delegate built in init; it is installed on the native view only by onResume
     * or setCameraDelegate, so camera changes are not observed before one of those runs.
     */
    CameraDelegate mCameraDelegate = null;
    CompassView mCompassView;         //指南针
    TextView mOSMLegalInfo;
    ImageView mDeepMapLogo;

    ProgressBar mProgress;

    /**
     * Added after initUI, so it draws above the spinner, logo, legal label and compass; its
     * annotations list backs getAnnotations.
     */
    AnnotationHolderLayout mAnnotationHolderLayout = null;    //标签容器

    CompassManager mCompassManager;

    /**
     * Read by the camera callback: while true, each camera change also rotates the compass.
     */
    private boolean _showsCompass = false;

    /**
     * Null until setData or mDeepMapCallback assigns it; loadAsync compares the latest recorded
     * map against it.
     */
    DeepMap deepMap = null;

    /**
     * The path currently shown for navigation; cancelNavigation removes its feature and clears
     * this field.
     */
    HDMRoutingPathFeature _routingPath = null;      //路径上的样式元素

    private static void logError(String errorString) {
        Log.e(TAG, errorString);
    }

    private static void logDebug(String debugString) {
        Log.d(TAG, debugString);
    }

    private static void logWarning(String warningString) {
        Log.w(TAG, warningString);
    }

    private static void logInfo(String infoString) {
        Log.i(TAG, infoString);
    }

    /**
     * <p>Returns a {@code MapView} object by using the passed values.</p>
     *
     * @param context the Context of the application package implementing
     *                this class.
     */
    public MapView(Context context) {
        super(context);
        // All four constructors end in init, so the children, delegates and native view exist as
        // soon as construction returns.
        init(context);
    }

    /**
     * <p>Returns a {@code MapView} object by using the passed values.</p>
     *
     * @param context the Context of the application package implementing
     *                this class.
     * @param attrs   an {@link android.util.AttributeSet AttributeSet} object from
     *                the attributes in the layout file for this
     *                {@code View}.
     */
    public MapView(Context context,
                   AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * <p>Returns a {@code MapView} object by using the passed values.</p>
     *
     * @param context  the Context of the application package implementing
     *                 this class.
     * @param attrs    an {@link android.util.AttributeSet AttributeSet} object from
     *                 the attributes in the layout file for this
     *                 {@code View}.
     * @param defStyle an integer value representing the default style
     *                 which can be used by this {@code View}.
     */
    public MapView(Context context,
                   AttributeSet attrs,
                   int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * <p>Returns a {@code MapView} object by using the passed values.</p>
     *
     * @param context      the Context of the application package implementing
     *                     this class.
     * @param attrs        an {@link android.util.AttributeSet AttributeSet} object from
     *                     the attributes in the layout file for this
     *                     {@code View}.
     * @param defStyleAttr the default style attribute of this {@code View}.
     * @param defStyleRes  the default style resource of this {@code View}.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MapView(Context context,
                   AttributeSet attrs,
                   int defStyleAttr,
                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    /**
     * 获取缓存路径，外部缓存目录不可用时使用内部缓存目录
     */
    public static String getCachePath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir.getAbsolutePath();
    }


    /**
     * 获取地图存储路径，外部文件目录不可用时返回空字符串
     */
    public static String getMapsPath(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        String path = "";
        if (filesDir != null) {
            path = filesDir.getAbsolutePath();
        }
        return path;
    }

    //将地理坐标转化为路径坐标
    private Router.Point toRouterPoint(HDMVec3 pointDisplay) {
        // The Router floor is the display height divided by the map level height, truncated by the
        // int cast: z 9.0 with a level height of 4.0 gives floor 2, and any z below one level
        // height, small negatives included, gives floor 0.
        return new Router.Point(pointDisplay.getX(), pointDisplay.getY(),
                (int) (pointDisplay.getZ() / _deepNativeMapView.getMapLevelHeight()));
    }


    //将路径的全部路段坐标转化为地图坐标，合成一条线绘制
    private long drawRouteSingleLine(MapRouteInfo pathInfo, String drawStyles) {
        // Returns 0 instead of a feature id when there is no route or it has fewer than two paths.
        if (pathInfo == null || pathInfo.getPathCount() < 2) {
            return 0;
        }
        Route route = pathInfo.getRoute();
        List<HDMVec3> vec3s = new ArrayList<>();     //画线转化后坐标集合

        //先转化坐标
        for (Route.RoutePart part : route.getParts()
        ) {
            //part的点关联当前点只有一层
            List<Router.Point> pointsOnLayer = part.getRoutePoints();

            for (Router.Point p : pointsOnLayer
            ) {
                // Each point sits at its floor times Router.FLOOR_HEIGHT plus 2.5, so a floor-0
                // point is drawn at height 2.5; points of all parts go into one list in part
                // order, giving one continuous line.
                HDMVec3 vec3 = new HDMVec3(((float) p.getX()), ((float) p.getY()), (p.getFloor() * Router.FLOOR_HEIGHT + 2.5f));
                vec3s.add(vec3);
            }
        }
        //画线
        HDMVec3[] linePoints = new HDMVec3[vec3s.size()];
        // The list is copied into an array because the native call takes HDMVec3[].
        for (int i = 0; i < vec3s.size(); i++) {
            linePoints[i] = vec3s.get(i);
        }

        return _deepNativeMapView.createRoutingLineFeature(linePoints, drawStyles);
    }

    /**
     * Called from each constructor. Builds the load delegate, attaches the native view as the
     * bottom child, sets up compass sensing and the overlay UI, then the annotation layer and the
     * camera callback; the annotation layer is added after initUI so it ends up on top.
     */
    private void init(final Context context) {
        //创建的初始状态，地图内容非法，需要设置有效的地图数据才行。
        deepMap = null;

        //初始化就设置工作，代理的创建等等
        _deepLoadDelegate = new LoadDelegate() {
            @Override
            public void onStartLoad() {
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinishLoad() {
                // Routing initialization starts only after map data has finished loading, since
                // RouteInitTask reads the native data path and level height; repeat calls are
                // ignored by checkIfRoutingReady.
                checkIfRoutingReady();
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                //一旦初始化完全完成，就会将就绪回调提交。
                if (_readyDelegate != null) {
                    _readyDelegate.onReady(MapView.this);
                }
            }

            @Override
            public void onFailLoad(int errorCode) {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                // A failed load hides the spinner and only logs; the ReadyDelegate is not called
                // on this path.
                logError("Can't load/init data of map, error: " + errorCode);
            }
        };

        if (_deepNativeMapView == null) {
            // getInstance may return a native view that is already inside another parent; the
            // getParent check below handles that case.
            _deepNativeMapView = NativeMapView.getInstance(context);
            _deepNativeMapView.setBackgroundColor(DEFAULT_MAP_BACKGROUND_COLOR);
        }
        // The load delegate is set before any data load can start, so spinner changes and onReady
        // reach this MapView.
        _deepNativeMapView.setLoadDelegate(_deepLoadDelegate);

        // A View can have only one parent and addView throws IllegalStateException for a child
        // that still has one, so the native view is first taken out of any earlier container.
        ViewParent parent = _deepNativeMapView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(_deepNativeMapView);
        }
        // Index 0 makes the native map the bottom child, so every overlay added afterwards draws
        // over it.
        addView(_deepNativeMapView, 0, new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        mCompassManager = new CompassManager(context);
        // Compass readings go straight to the native view; mCompassManager is paused and resumed
        // by onPause and onResume.
        mCompassManager.setCompassListener(_deepNativeMapView, 16);

        initUI(context);        //增加进度条、标志、版权信息和指南针

        mAnnotationHolderLayout = new AnnotationHolderLayout(context);
        addView(mAnnotationHolderLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //相机 移动地图后的回调函数
        mCameraDelegate = new CameraDelegate() {
            @Override
            public void onCameraChanged() {
                // Annotation positions are recomputed first, then the compass when shown, and the
                // caller's delegate last, so the caller sees overlays already moved.
                mAnnotationHolderLayout.onCameraChanged(MapView.this);
                if (_showsCompass) {
                    updateCompass();
                }

                //通知外部设置的相机代理
                if (_deepCameraDelegate != null) {
                    _deepCameraDelegate.onCameraChanged();
                }
            }
        };
    }

    private void initUI(final Context context) {
        // The spinner starts hidden; the load delegate shows it on onStartLoad and hides it on
        // finish or failure.
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mProgress, params);

        //左下角 deepMap的log
        int margins = AndroidUtils.dpi2px(context, 8);
        mDeepMapLogo = new ImageView(context);
        mDeepMapLogo.setImageResource(R.drawable.hdm_deepmap_tm);
        RelativeLayout.LayoutParams deepmapTMParams = new RelativeLayout.LayoutParams(AndroidUtils.dpi2px(getContext(), 66), AndroidUtils.dpi2px(getContext(), 16));
        deepmapTMParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        deepmapTMParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        deepmapTMParams.setMargins(margins, margins, margins, margins);
        addView(mDeepMapLogo, deepmapTMParams);
        mDeepMapLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.tryOpenDeepMapTM(context);
            }
        });

        //右下角 OSM 版权信息
        mOSMLegalInfo = new TextView(context, null, 0, R.style.hdm_OsmLegalInfo);
        // setTextAppearance(int) exists only from API 23; older systems need the overload that
        // takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mOSMLegalInfo.setTextAppearance(R.style.hdm_OsmLegalInfo);
        } else {
            mOSMLegalInfo.setTextAppearance(context, R.style.hdm_OsmLegalInfo);
        }
        mOSMLegalInfo.setText(R.string.hdm_osm_legal_info);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoParams.setMargins(margins, margins, margins, margins);
        addView(mOSMLegalInfo, infoParams);
        mOSMLegalInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.tryOpenUrl(context, "https://www.openstreetmap.org/copyright");
            }
        });

        //在右上角生成指南针
        mCompassView = new CompassView(context);
        // The compass starts hidden; showCompass toggles it and sets _showsCompass, which the
        // camera callback checks.
        mCompassView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mCompassView, compassParams);

        mCompassView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap fades the compass briefly and turns the map back to north with animation;
                // unlike resetNorth, this path leaves the user tracking mode unchanged.
                mCompassView.startAnimation(new AlphaAnimation(1f, 0.8f));
                // 地图复位到正北
                if (_deepNativeMapView != null) {
                    _deepNativeMapView.resetNorth(true);
                }
            }
        });
    }

    /**
     * 路由是否已初始化。Router的Init放在异步线程中进行。
     */
    private boolean isRoutingReady = false;

    /**
     * Stays non-null once started, even after cancel, so checkIfRoutingReady starts initialization
     * at most once per MapView.
     */
    RouteInitTask routeInitTask;

    /**
     * Runs Router.Init off the main thread; onPreExecute reads the cache and data paths on the
     * thread that calls execute, and onPostExecute sets isRoutingReady on the main thread.
     */
    private class RouteInitTask extends AsyncTask<Void, Void, Void> {

        String cachePath;
        String dataPath;

        @Override
        protected Void doInBackground(Void[] params) {
            // Router.Init receives the same level height that toRouterPoint divides by.
            Router.Init(dataPath, cachePath, _deepNativeMapView.getMapLevelHeight());
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Once set, it stays true for the life of this MapView; isRouterInitialized returns
            // it.
            isRoutingReady = true;
            logDebug("Routing is ready");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cachePath = getCachePath(getContext());
            dataPath = getDataPath(getContext());
        }

    }

    public void checkIfRoutingReady() {
        // Only starts the task and returns at once; routing calls made before onPostExecute runs
        // do not wait for it.
        if (!isRoutingReady && routeInitTask == null) {
            routeInitTask = new RouteInitTask();
            routeInitTask.execute();
        }
    }

    /**
     * 是否启用多实例模式
     */
    public static boolean isUseMultiInstance() {
        return NativeMapView.isUseMultiInstance();
    }

    /**
     * 设置是否启用多实例模式（在程序入口处设置，如 Application.onCreate）
     *
     * @param useMultiInstance true为使用多实例，false为单实例
     */
    public static void setUseMultiInstance(boolean useMultiInstance) {
        NativeMapView.setUseMultiInstance(useMultiInstance);
    }

    /**
     * 获取当前加载的地图数据的路径。
     *
     * @param context 当前的Context
     */
    public String getDataPath(final Context context) {
        return _deepNativeMapView.getDatabasePath(context);
    }

    /**
     * 返回是否MapView使用的OpenGL上下文依然有效。
     *
     * @return 如果OpenGL上下文有效，返回true
     */
    public boolean isGLAlive() {
        return _deepNativeMapView.isGLContextAlive();
    }


    /**
     * 加载DeepMap.zip文件（dataPackagePath=null或空），或dataPackagePath包含包内路径（含包名称）指定的地图包。
     *
     * @param dataPackagePath 本地指定地图包路径，如：DeepMap.zip，maps/park/DeepMap.zip
     */
    public void loadAsyncDataPackage(final String dataPackagePath, final ReadyDelegate readyDelegateIn) {
        // Only the latest load task is kept in dataInitTask, so onDestroy cancels just that one;
        // an earlier task still running is not cancelled.
        _readyDelegate = readyDelegateIn;
        dataInitTask = new InitDataPackageTask(mDeepMapCallback, _deepNativeMapView, dataPackagePath);
        dataInitTask.execute();
    }

    //本地指定目录，为空时使用assets中的地图
    public void loadAsyncDataPath(final String dataPath, final ReadyDelegate readyDelegateIn) {
        _readyDelegate = readyDelegateIn;
        dataInitTask = new InitDataPathTask(mDeepMapCallback, _deepNativeMapView, dataPath);
        dataInitTask.execute();
    }


    DataInitTask dataInitTask;

    public void loadAsync(final ReadyDelegate readyDelegateIn) {
        _readyDelegate = readyDelegateIn;

        //没有地图的时候，才去创建地图
        if (_deepNativeMapView._isInited) {
            // When the native view already holds data, the delegate is called synchronously and
            // nothing is reloaded; readyDelegateIn must not be null on this path.
            readyDelegateIn.onReady(MapView.this);
            return;
        }

        Context context = getContext();
        // The map last recorded through DeepMap.setLatestDeepMap is preferred while it still
        // exists on disk.
        DeepMap latestDeepMap = DeepMap.getLatestDeepMap(context);
        if (latestDeepMap != null && latestDeepMap.isExist(context)) {
            if (deepMap == null || !latestDeepMap.compareSame(deepMap) || !_deepNativeMapView._isInited) {
                DeepMap assetsMap = DeepMap.getAssetsDeepMap(context);
                // When the bundled assets hold the same map by compareSame with a later
                // creationDate, the bundled copy is installed and used instead; for example
                // recorded 100 against assets 200 installs the assets, while 200 against 200 keeps
                // the recorded map.
                if (assetsMap != null && latestDeepMap.compareSame(assetsMap)) {
                    if (assetsMap.creationDate > latestDeepMap.creationDate) {
                        assetsMap.installMap(context);
                        latestDeepMap = assetsMap;
                    }
                }
                // setData runs on the calling thread; the ReadyDelegate is not called here, only
                // later by the load delegate's onFinishLoad.
                setData(latestDeepMap);
            }
        } else {
            // With no usable recorded map, installation from assets runs in the background and its
            // result reaches the native view in onPostExecute.
            dataInitTask = new InitAssetsTask(mDeepMapCallback, _deepNativeMapView);
            dataInitTask.execute();
        }
    }

     /**
      * Package-private variant that always installs from assets, skipping the recorded-map check
      * that loadAsync makes.
      */
     void loadAsyncAssets(final ReadyDelegate delegate) {
        _readyDelegate = delegate;
        dataInitTask = new InitAssetsTask(mDeepMapCallback, _deepNativeMapView);
        dataInitTask.execute();
    }

    //随时读取地图信息的回调。
    public interface DeepMapCallback {
        void onDeepMap(DeepMap deepMap);
    }

    /**
     * 由于地图数据初始化是异步进行操作，设置地图数据需要布置一个异步操作。
     */
    private static abstract class DataInitTask extends AsyncTask<Void, Void, DeepMap> {

        /**
         * set() runs in the constructor, so get() returns the native view only on that same
         * thread; onPostExecute runs on the main thread, so a task built on another thread finds
         * null there and logs the warning instead of applying data.
         */
        final ThreadLocal<NativeMapView> nativeMapView = new ThreadLocal<>();
        /**
         * Written by doInBackground and read by onPostExecute; subclasses may return null from
         * doInBackground because onPostExecute ignores its parameter and uses this field.
         */
        DeepMap deepMap = null;
        final DeepMapCallback dataCallback;
        final Context context;

        DataInitTask(final DeepMapCallback dataCallback, final NativeMapView nativeMapView) {
            this.nativeMapView.set(nativeMapView);
            this.dataCallback = dataCallback;
            // The Context comes from the native view; being static, these task classes hold no
            // reference to the MapView.
            context = nativeMapView.getContext();
        }


        @Override
        protected void onPostExecute(final DeepMap deepMap) {
            super.onPostExecute(deepMap);
            if (isCancelled()) {
                return;
            }
            logInfo("DataInit: " + getClass().getSimpleName() + " setData");
            logInfo("Create map data...");
            // Data is applied only when both the native view and an installed map are present;
            // otherwise only a warning is logged, and dataCallback still runs with the possibly
            // null map.
            if (nativeMapView.get() != null && this.deepMap != null) {
                nativeMapView.get().setData(this.deepMap);
                // Recording the map lets a later loadAsync reuse it instead of reinstalling from
                // assets.
                DeepMap.setLatestDeepMap(context, this.deepMap);
            } else {
                Log.w(TAG, "onPostExecute: MapView:" + nativeMapView.get() + " DeepMap: " + this.deepMap);
            }
            if (dataCallback != null) {
                dataCallback.onDeepMap(this.deepMap);
            }
            logInfo("MapData created.");
        }
    }

    //从assets中读取并安装地图数据
    private static class InitAssetsTask extends DataInitTask {

        InitAssetsTask(final DeepMapCallback dataCallback, final NativeMapView nativeMapView) {
            super(dataCallback, nativeMapView);
        }

        @Override
        protected DeepMap doInBackground(final Void[] params) {
            // A null result from getAssetsDeepMap skips installation and is returned, so
            // onPostExecute takes the warning branch.
            this.deepMap = DeepMap.getAssetsDeepMap(context);
            if (this.deepMap != null) {
                this.deepMap.installMap(context);
            }
            return deepMap;
        }
    }

    /**
     * 由于地图数据初始化是异步进行操作，设置地图数据需要布置一个异步操作。
     */
    private static class InitDataPackageTask extends DataInitTask {
        String dataPackagePath;

        InitDataPackageTask(final DeepMapCallback dataCallback, final NativeMapView nativeMapView,
                            final String dataPackagePath) {
            super(dataCallback, nativeMapView);
            this.dataPackagePath = dataPackagePath;
            if (TextUtils.isEmpty(this.dataPackagePath)) {  //默认使用DeepMap.zip包
                this.dataPackagePath = "DeepMap.zip";
            }
        }

        @Override
        protected DeepMap doInBackground(final Void[] params) {
            // The package map is built and installed on the background thread; null is returned,
            // and onPostExecute applies the deepMap field instead.
            deepMap = new DeepMap(context, dataPackagePath);
            deepMap.installMap(context);
            return null;
        }
    }

    private static class InitDataPathTask extends DataInitTask {
        boolean useAssets = false;
        String dataPath;

        InitDataPathTask(final DeepMapCallback dataCallback, final NativeMapView nativeMapView,
                         final String dataPath) {
            super(dataCallback, nativeMapView);
            this.dataPath = dataPath;
            if (TextUtils.isEmpty(this.dataPath)) {  //默认使用assets包
                useAssets = true;
            }
        }

        @Override
        protected DeepMap doInBackground(Void[] params) {
            // Both branches leave their map in the deepMap field, which is what onPostExecute
            // reads, so returning null in the directory branch still applies the map.
            if (useAssets) {
                deepMap = DeepMap.getAssetsDeepMap(context);
                if (this.deepMap != null) {
                    this.deepMap.installMap(context);
                }
            } else {
                deepMap = new DeepMap(context);
                // A non-empty dataPath is read as package information through initWithPackageInfo
                // before installMap runs.
                deepMap.initWithPackageInfo(dataPath);
                deepMap.installMap(context);
                return null;
            }
            return deepMap;
        }
    }

    DeepMapCallback mDeepMapCallback = new DeepMapCallback() {
        @Override
        public void onDeepMap(DeepMap deepMap) {
            // Runs from onPostExecute on the main thread after the native view has already
            // received the map, and records the map again under this view's Context.
            MapView.this.deepMap = deepMap;
            DeepMap.setLatestDeepMap(getContext(), MapView.this.deepMap);
        }
    };


    /**
     * 设置地图数据。使用前应保证DeepMap已经创建出来。
     *
     * @param deepMap 地图信息
     */
    public void setData(final DeepMap deepMap) {
        // Stores the map, hands it to the native view and starts routing initialization; the
        // native view must already exist, which init ensures.
        this.deepMap = deepMap;
        _deepNativeMapView.setData(deepMap);
        checkIfRoutingReady();
    }


    /**
     * 资源回收方法
     */
    public void onDestroy() {
        // Tasks are cancelled with interruption allowed; a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its map is not applied.
        if (dataInitTask != null) {
            dataInitTask.cancel(true);
        }
        if (routeInitTask != null) {
            routeInitTask.cancel(true);
        }
        // The native view is detached so that another MapView can attach it again. One that a newer
        // MapView holds now is left with it.
        if (_deepNativeMapView.getParent() == this) {
            removeView(_deepNativeMapView);
        }
    }

    public void onCreate(final Bundle savedInstanceState) {
    }

    public void onPause() {

        // Pausing also removes every annotation, the user location pin included, so annotations
        // must be added again after resuming.
        mCompassManager.onPause();
        _deepNativeMapView.onPause();

        removeAllAnnotations();//删除所有标签
    }

    public void onStart() {

    }

    /**
     * 清除代理设置。
     */
    public void onStop() {
        // These clear the native delegates; onResume puts the same three back. A shared native view
        // that a newer MapView holds now keeps that MapView's delegates.
        if (_deepNativeMapView.getParent() != this) {
            return;
        }
        _deepNativeMapView.setTapDelegate(null);
        _deepNativeMapView.setCameraDelegate(null);
        _deepNativeMapView.setLoadDelegate(null);
    }


    public void onResume() {
        mCompassManager.onResume();
        _deepNativeMapView.onResume();

        //恢复加载进度代理、相机代理
        _deepNativeMapView.setLoadDelegate(_deepLoadDelegate);

        // These pair with onStop; the camera delegate installed is mCameraDelegate, which forwards
        // to the caller's delegate after its own updates.
        _deepNativeMapView.setCameraDelegate(mCameraDelegate);
        _deepNativeMapView.setTapDelegate(_deepTapDelegate);
    }


    public void onSaveInstanceState(Bundle bundle) {

    }


    public void onLowMemory() {
        if (_deepNativeMapView != null) {
            _deepNativeMapView.onLowMemory();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //窗口大小重新设置，标签位置需要更新。
        if (mAnnotationHolderLayout != null) {
            mAnnotationHolderLayout.onCameraChanged(this);
        }
    }


/*以下是关于地图位置的函数*/


    /**
     * 设置地图中心指向的位置。
     *
     * @param lng      经度
     * @param lat      纬度
     * @param zoom     缩放
     * @param animated 是否使用动画移动到该中心位置。
     */
    public void moveToPosition(double lng, double lat, double zoom, boolean animated) {
        // Tracking is switched off before moving so the camera is not held on the user position
        // afterwards; every move and zoom-in method below does the same except moveToCenter and
        // moveToCenterCoordinate.
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.moveToPosition(lng, lat, zoom, animated);
    }

    /**
     * 设置地图中心指向的位置，参数同moveToPosition。
     *
     * @param lng      经度
     * @param lat      纬度
     * @param floor    层数
     * @param zoom     缩放
     * @param animated 是否使用动画移动到该中心位置。
     */
    public void moveToPosition(double lng, double lat, double floor, double zoom, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.moveToPosition(lng, lat, floor, zoom, animated);
    }

    /**
     * 跳转到多个元素
     */
    public void moveToFeatures(long[] fids, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.moveToFeatures(fids, animated);
    }

    public void moveToFeatures(String[] originalSerial, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.moveToFeaturesWithOriginalSerials(originalSerial, animated);
    }

    /**
     * 移动到指定处。可以是单一一个地图标签。
     */
    public void moveToFeature(long featureId, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.moveToFeature(featureId, animated);
    }

    public void moveToFeature(long featureId, double zoom, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.moveToFeature(featureId, zoom, animated);
    }

    public void moveToFeature(HDMFeature feature, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        // Tracking is turned off even when feature is null and nothing moves.
        if (feature == null) {
            return;
        }
        moveToFeature(feature.getFeatureId(), animated);
    }

    public void moveToFeature(String serial, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.moveToFeatureWithOriginalSerial(serial, animated);
    }

    public void moveToCenter(boolean animated) {
        // Reads the centre the native view reports and asks it to move there; unlike the other
        // move methods, tracking mode is left as it was.
        Location center = _deepNativeMapView.getCenterCoordinate();
        _deepNativeMapView.moveToCenterCoordinate(center, animated);
    }

    public void moveToCenterCoordinate(Location center, boolean animated) {
        _deepNativeMapView.moveToCenterCoordinate(center, animated);
    }

    public HDMVec3 projectApiToDisplayCoordinate(final HDMVec3 from) {
        return _deepNativeMapView.projectApiToDisplayCoordinate(from);
    }

    public HDMVec3 projectDisplayToApiCoordinate(final HDMVec3 from) {
        return _deepNativeMapView.projectDisplayToApiCoordinate(from);
    }

    /**
     * 位置投影。
     *
     * @param point 要投影的点。
     * @return 投影后的点
     */
    public HDMVec3 projectPoint(HDMVec3 point) {
        // A one-element array lets the single point go through the array API; the projected
        // point replaces the array element and is returned.
        HDMVec3[] points = {point};
        _deepNativeMapView.projectPoints(points);
        return points[0];
    }

    /**
     * 位置投影，结果写回传入的数组。
     *
     * @param points 要投影的点数组。
     */
    public void projectPoints(HDMVec3[] points) {
        _deepNativeMapView.projectPoints(points);
    }


    public boolean isInsideMap(HDMVec3 pointDisplay) {
        HDMBounds bounds = getMapBounds();
        // Only x and y are tested against the bounds; z is dropped, so a point on any floor inside
        // the outline counts as inside. The point is expected in display coordinates.
        return bounds.isInside(new HDMVec2(pointDisplay.getX(), pointDisplay.getY()));
    }


    /**
     * 创建路径对象，计算两点之间的路线并画成一条线。
     *
     * @return 路径样式id
     */

    @Deprecated
    public long createRoutingLineFeature(HDMVec3 from, HDMVec3 to, String drawStyles) {
        // The route is calculated right after checkIfRoutingReady, without waiting for
        // RouteInitTask to finish.
        checkIfRoutingReady();
        //处理好地图和路径之间的坐标转化的。
        HDMVec3 fromDisplay = _deepNativeMapView.projectApiToDisplayCoordinate(from);
        HDMVec3 toDisplay = _deepNativeMapView.projectApiToDisplayCoordinate(to);

        // Both ends are projected to display coordinates, then to Router points; the result
        // becomes one line through drawRouteSingleLine, or 0 when the route has fewer than two
        // paths.
        return drawRouteSingleLine(Router.CalculateRouteBetweenPoints(toRouterPoint(fromDisplay), toRouterPoint(toDisplay)), drawStyles);
    }


    public long createRoutingLineFeature(MapRouteInfo route, String styleName) {
        // route must not be null; unlike drawRoute there is no path-count check, so a route with a
        // single path is still drawn.
        checkIfRoutingReady();
        List<HDMVec3> pointDisplayList = new ArrayList<>();
        // Example for the heights below: with a level height of 4.0, floor 3 maps to 13.0 and
        // floor 0 to 1.0.
        float mapLevelHeight = getMapLevelHeight();
        Route pathRoute = route.getRoute();

        for (Route.RoutePart part : pathRoute.getParts()
        ) {
            List<Router.Point> pointsOnLayer = part.getRoutePoints();

            for (Router.Point p : pointsOnLayer
            ) {
                // Here height is based on the map's own level height with a 1.0 offset. The points
                // are display coordinates already and go straight to the native view, as in drawRoute.
                HDMVec3 vec3 = new HDMVec3(((float) p.getX()), ((float) p.getY()), (p.getFloor() * mapLevelHeight + 1.0f));
                pointDisplayList.add(vec3);
            }
        }
        HDMVec3[] p = new HDMVec3[pointDisplayList.size()];
        for (int t = 0; t < pointDisplayList.size(); t++) {
            p[t] = pointDisplayList.get(t);
        }

        // Returns the native id of the single line covering all parts; addFeature stores it in the
        // feature.
        return _deepNativeMapView.createRoutingLineFeature(p, styleName);
    }


    /**
     * 绘制路径样式
     *
     * @param route 一个路径
     * @return 各路段的线id
     */
    public List<Long> drawRoute(MapRouteInfo route) {
        return drawRoute(route, HDMRoutingPathFeature.DEFAULT_ROUTELINE_STYLE);
    }


    /**
     * 绘制路径样式，每个路段一条线
     *
     * @param route 一个路径
     * @return 各路段的线id
     */
    public List<Long> drawRoute(MapRouteInfo route, String styleName) {

        // Returns an empty list for no route or fewer than two paths, and route.lineIds is left
        // untouched then.
        if (route == null || route.getPathCount() < 2) {
            return new ArrayList<>();
        }

        for (Route.RoutePart part : route.getRoute().getParts()) {
            logInfo("Route part: " + part);
            List<Router.Point> pointsOnLayer = part.getRoutePoints();
            // Unlike createRoutingLineFeature, each part becomes its own line, so a route over
            // several parts gives one line id per part.
            List<HDMVec3> coordinates = new ArrayList<>(pointsOnLayer.size());
            for (Router.Point p : pointsOnLayer) {
                HDMVec3 realCoordinate = new HDMVec3(
                        (float) p.getX(),
                        (float) p.getY(),
                        p.getFloor() * Router.FLOOR_HEIGHT + 2.5F);
                coordinates.add(realCoordinate);
                logInfo("Route part point: " + p + " Map point: " + realCoordinate);
            }
            HDMVec3[] coordinateArr = new HDMVec3[coordinates.size()];
            // toArray fills the presized array and returns it, so the list is copied only once.
            long lineId = _deepNativeMapView.createRoutingLineFeature(coordinates.toArray(coordinateArr), styleName);
            logInfo("Line id: " + lineId);
            // Ids are appended to route.lineIds and that same list is returned; drawing the same
            // route twice leaves both sets of ids in it.
            route.lineIds.add(lineId);
        }
        Log.i(TAG, "drawRoute: number of lines in route = " + route.lineIds.size());
        return route.lineIds;
    }

    /**
     * 绘制线条，坐标会被原地转化为显示坐标
     */
    public long createLine(HDMVec3[] coordinates, String styleName) {
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = projectApiToDisplayCoordinate(coordinates[i]);
        }
        return _deepNativeMapView.createRoutingLineFeature(coordinates, styleName);
    }


    /**
     * 抹去mapState的全部修改。
     *
     * @param mapState 通过saveMapState获取的状态id
     */
    public void eraseMapState(long mapState) {
        _deepNativeMapView.eraseMapState(mapState);
    }


    /**
     * 保存当前地图状态。
     *
     * @return 状态id
     */
    public long saveMapState() {
        return _deepNativeMapView.saveMapState();
    }


    //加载一次状态。
    public void loadMapState(long mapState) {
        _deepNativeMapView.loadMapState(mapState);
    }


    /**
     * 便利再现路径
     */
    public void drawRoute(HDMRoutingPathFeature routePath) {
        // Trace: cancelNavigation removes any old path; navigateWithPath cancels again, removing
        // routePath itself and resetting its id to -1, which lets addFeature draw it fresh with
        // Follow tracking; the final moveToFeature then sets tracking back to None while moving to
        // the path.
        cancelNavigation();
        _routingPath = routePath;
        navigateWithPath(routePath, HDMUserTrackingMode.HDMUserTrackingModeFollow);
        //确保调转到导航指定位置
        moveToFeature(_routingPath, true);
    }

    //在地图上标签位置

    public void addAnnotation(Annotation annotation) {
        // forceCameraChanged follows every change to the annotation set, as in the other add and
        // remove methods; the camera callback installed by this class is what lays out the
        // annotation holder.
        mAnnotationHolderLayout.addAnnotation(annotation, this);
        _deepNativeMapView.forceCameraChanged();
    }

    public void addAnnotation(Annotation annotation, HDMFeature feature) {
        // The annotation takes the feature's centre x, y and z; feature must not be null.
        annotation.x = feature._center.getX();
        annotation.y = feature._center.getY();
        annotation.z = feature._center.getZ();
        Log.i(TAG, "addAnnotation: position = " + annotation.x + "," + annotation.y + "," + annotation.z);
        mAnnotationHolderLayout.addAnnotation(annotation, this);
        _deepNativeMapView.forceCameraChanged();
    }

    public void addAnnotations(Collection<Annotation> annotations) {
        mAnnotationHolderLayout.addAnnotations(annotations, this);
        _deepNativeMapView.forceCameraChanged();
    }


    /**
     * @param feature 一个样式元素，创建到地图上并记录其id
     */
    public void addFeature(HDMFeature feature) {
        // -1 marks a feature that is not on the map; any other id is refused with a warning, so
        // the feature must go through removeFeature first.
        if (feature.getFeatureId() != -1) {
            Log.w(TAG, "Feature already added to the map, please remove it before adding");
            return;
        }
        long featureId = -1;
        if (feature instanceof HDMRoutingPathFeature) {
            // A routing path is drawn as one line from its mapRouteInfo, with the feature type
            // used as the style name.
            featureId = createRoutingLineFeature(((HDMRoutingPathFeature) feature).mapRouteInfo, feature.getFeatureType());
        } else if (feature instanceof HDMPolygonFeature) {
            featureId = _deepNativeMapView.createPolygonFeature((HDMPolygonFeature) feature);
        } else {
            // Feature types other than routing paths and polygons are not added and keep id -1.
            return;
        }
        feature.setFeatureId(featureId);
    }

    public long[] addFeaturesFrom(String jsonFile) {
        return _deepNativeMapView.addFeaturesFrom(jsonFile);
    }
    //取消导航

    public void cancelNavigation() {
        // With no active path, removeFeature receives null and does nothing; tracking is turned
        // off either way.
        removeFeature(_routingPath);
        _routingPath = null;
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
    }

    /**
     * 删除feature在地图上的表现形式，并重置其id。
     */
    public void removeFeature(HDMFeature feature) {
        if (feature != null) {
            removeFeature(feature.getFeatureId());
            // Resetting to -1 lets addFeature accept the same object again.
            feature.setFeatureId(-1);
        }
    }

    /**
     * 删除
     */
    public void removeFeature(Long featureId) {
        _deepNativeMapView.removeFeature(featureId);
    }

    /**
     * 选中
     */
    public void selectFeatureWithId(long markerID) {
        _deepNativeMapView.selectFeatureWithId(markerID);
    }

    public void selectFeatureWithOriginalSerial(String serial) {
        _deepNativeMapView.selectFeatureWithOriginalSerial(serial);
    }


    /**
     * 取消选中
     */
    public void deselectFeatureWithId(long featureID) {
        _deepNativeMapView.deselectFeatureWithId(featureID);
    }

    public void deselectFeatureWithOriginalSerial(String serial) {
        _deepNativeMapView.deselectFeatureWithOriginalSerial(serial);
    }

    /**
     * 高亮
     */
    public void highlightFeatureWithId(long featureID) {
        _deepNativeMapView.highlightFeatureWithId(featureID);
    }

    public void highlightFeatureWithOriginalSerial(String serial) {
        _deepNativeMapView.highlightFeatureWithOriginalSerial(serial);
    }

    /**
     * 取消高亮
     */
    public void unhighlightFeatureWithId(long featureID) {
        _deepNativeMapView.unHighlightFeatureWithId(featureID);
    }

    public void unHighlightFeatureWithOriginalSerial(String serial) {
        _deepNativeMapView.unHighlightFeatureWithOriginalSerial(serial);
    }


    /**
     * 显示
     */
    public void showFeature(String serial) {
        _deepNativeMapView.showFeature(serial);
    }

    /**
     * 隐藏
     */
    public void hideFeature(String serial) {
        _deepNativeMapView.hideFeature(serial);
    }


    //GPS用户位置

    private Location _userLocation = null;
    private Location _previousLocation = null;

    private UserLocationAnnotation _userLocationPin = null;

    //是否显示用户位置
    private boolean _showsUserLocation = true;

    public void showUserLocation(boolean value) {
        _showsUserLocation = value;

        // Re-applying the last location shows the change at once: with value false,
        // setUserLocation removes the pin and adds none; with true, it adds a fresh pin.
        if (_userLocation != null) {
            updateLocation(_userLocation);
        }
    }


    /**
     * 设置回调UI接口。
     */
    private LocationUpdateDelegate locationUpdateDelegate = null;

    public void setLocationUpdateDelegate(LocationUpdateDelegate delegate) {
        locationUpdateDelegate = delegate;
    }

    /**
     * GPS坐标移动更新
     */
    public void updateLocation(final Location location) {
        if (locationUpdateDelegate != null) {
            // The delegate is told first, with the tracking mode in effect before this location
            // reaches the native view.
            locationUpdateDelegate.positionDidUpdate(location, _deepNativeMapView.getUserTrackingMode());
        }

        setUserLocation(location);
    }

    public boolean isRouterInitialized() {
        return isRoutingReady;
    }

    /**
     * 启动路线导航：添加路线元素并设置用户追踪模式
     */
    public void navigateWithPath(HDMRoutingPathFeature routePath, HDMUserTrackingMode mode) {
        // The previous path is removed before the new one is added, so through this method at most
        // one navigation path is on the map.
        cancelNavigation();

        addFeature(routePath);
        _routingPath = routePath;
        setUserTrackingMode(mode);
    }


    /**
     * 路线计算。返回的路线在添加到地图（addFeature）之前不会被绘制。
     *
     * @return 路线
     */

    public HDMRoutingPathFeature CalculateRouteBetweenPoints(HDMVec3 sourcePoint, HDMVec3 targetPoint) {
        checkIfRoutingReady();
        //处理好地图和路径之间的坐标转化的。
        HDMVec3 fromDisplay = _deepNativeMapView.projectApiToDisplayCoordinate(sourcePoint);
        HDMVec3 toDisplay = _deepNativeMapView.projectApiToDisplayCoordinate(targetPoint);

        // Source and target go from API to display coordinates and then to Router points; the
        // route is only wrapped in a feature here.
        MapRouteInfo routeInfo = Router.CalculateRouteBetweenPoints(toRouterPoint(fromDisplay), toRouterPoint(toDisplay));
        return new HDMRoutingPathFeature(routeInfo);
    }


    /**
     * 旅行商问题（TSP）的贪心求解，就是多点之间的路线规划。
     *
     * @param locationList 要覆盖的点列表，第一项是起点。
     * @return 访问顺序的索引列表
     */

    public List<Integer> CalculateTourBetweenPoints(List<HDMVec3> locationList) {
        checkIfRoutingReady();
        ArrayList<Router.Point> points = new ArrayList<>();

        // locationList must hold at least one point; the first is the start and the rest go to the
        // solver in their original order.
        Router.Point firstPoint = toRouterPoint(_deepNativeMapView.projectApiToDisplayCoordinate(locationList.get(0)));
        for (int i = 1; i < locationList.size(); i++) {
            Router.Point p = toRouterPoint(_deepNativeMapView.projectApiToDisplayCoordinate(locationList.get(i)));
            points.add(p);
        }

        ArrayList<Router.Point> unreachablePoints = new ArrayList<>();
        ArrayList<Integer> result = new ArrayList<>();
        Router.FindGreedyTSPPath(firstPoint, points, result, unreachablePoints);
        //结果不含起点，索引相对于去掉起点的列表：补上起点并把索引换算回原列表
        result.add(0, 0);
        // Example: input [A, B, C, D] sends [B, C, D]; a solver result [2, 0, 1] becomes [0, 2, 0,
        // 1] after the insert and [0, 3, 1, 2] after this loop, that is A, D, B, C.
        for (int i = 1; i < result.size(); i++) {
            result.set(i, result.get(i) + 1);
        }
        return result;
    }


    /**
     * 恢复指南针到初始位置
     */
    public void resetNorth(boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.resetNorth(animated);
    }

    /**
     * Passed straight to the native view; the move, zoom-in, direction and reset methods set None,
     * and navigateWithPath sets the mode its caller gives.
     */
    public enum HDMUserTrackingMode {
        HDMUserTrackingModeNone,//不改变摄像机的范围。
        HDMUserTrackingModeFollow,//跟随摄像机追踪当前位置。
        HDMUserTrackingModeFollowWithHeading,//摄像机跟随移动当前位置，并使其使用设备的朝向。
        HDMUserTrackingModeFollowWithCourse//跟随摄像机追踪当前位置，使当前朝向向上。
    }

    /**
     * Registered on the native view by setUserTrackingModeChangedDelegate; MapView itself never
     * calls it.
     */
    public interface UserTrackingModeChangedDelegate {
        void onUserTrackingModeChanged(HDMUserTrackingMode userTrackingMode);
    }

    /**
     * 获取当前相机。
     */
    public HDMMapCamera getCamera() {
        return _deepNativeMapView.getCamera();
    }

    public HDMMapCamera getClonedCamera() {
        return _deepNativeMapView.getClonedCamera();
    }

    public void setCamera(HDMMapCamera camera, boolean animated) {
        _deepNativeMapView.setCamera(camera, animated);
    }

    public void setRegion(HDMMapRegion region, boolean animated) {
        _deepNativeMapView.setRegion(region, animated);
    }

    public void set3DMode(boolean is3DMode, boolean animated) {
        _deepNativeMapView.set3DMode(is3DMode, animated);
    }

    public void setUserTrackingMode(final HDMUserTrackingMode mode) {
        _deepNativeMapView.setUserTrackingMode(mode);
    }

    public void setUserTrackingModeChangedDelegate(final UserTrackingModeChangedDelegate delegate) {
        _deepNativeMapView.setUserTrackingModeChangedDelegate(delegate);
    }

    /**
     * 按照距离，缩放地图。此时并不会中断user模式
     */
    public void zoomToDistance(double distance, boolean animated) {
        _deepNativeMapView.zoomToDistance(distance, animated);
    }

    public void setDirection(final double direction, boolean animated) {
        // Like the move methods, a manual heading turns tracking off first.
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.setDirection(direction, animated);
    }

    public double getDistance() {
        return _deepNativeMapView.getDistance();
    }

    public void stopAllCameraAnimations() {
        _deepNativeMapView.stopAllCameraAnimations();
    }

    /**
     * 获取指定元素的坐标
     */

    public HDMVec3 getCoordinateFromFeature(long fid) {
        return _deepNativeMapView.getFeatureCoordinateById(fid);
    }

    /**
     * 获取定位器，可以通过他搜索地图上的标签特征及属性。
     */
    public HDMLocator getLocator() {
        return _deepNativeMapView.getLocator();
    }


    /**
     * 获取地图边界。
     */
    public HDMBounds getMapBounds() {
        return _deepNativeMapView.getMapBounds();
    }


    public void zoomInToFeature(String serial, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.zoomInToFeatureWithOriginalSerial(serial, animated);
    }

    public void zoomInToFeature(final long featureId, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        _deepNativeMapView.zoomInToFeatureWithId(featureId, animated);
    }

    public void setZoomEnabled(final boolean zoomEnable) {
        _deepNativeMapView.setZoomEnabled(zoomEnable);
    }

    /**
     * 设置地图是否允许转动
     */
    public void setRotationEnabled(final boolean rotationEnable) {
        _deepNativeMapView.setRotationEnabled(rotationEnable);
    }

    public void setTiltRotationEnabled(final boolean tiltRotationEnable) {
        _deepNativeMapView.setTiltRotationEnabled(tiltRotationEnable);
    }

    public void setMapLabelLocale(final String lang) {
        // Locale strings shorter than two characters fall back to English: "z" sends "en" while
        // "zh" is passed on unchanged; a null lang throws NullPointerException.
        if (lang.length() < 2) {
            Log.w(TAG, "setMapLabelLocale requires i18n locale strings! ");
            _deepNativeMapView.setMapLabelLocale("en");
        } else {
            _deepNativeMapView.setMapLabelLocale(lang);
        }
    }

    public void setMapBackgroundColor(final int color) {
        _deepNativeMapView.setBackgroundColor(color);
    }

    public void setMapBackgroundColor(final int a, final int r, final int g, final int b) {
        // Color.argb packs the four 0–255 channels into one int, for example (255, 0, 0, 0) into
        // 0xFF000000, which goes to the same native setter.
        _deepNativeMapView.setBackgroundColor(Color.argb(a, r, g, b));
    }

    /**
     * 删除地图上显示的标签
     */
    public void removeAnnotation(Annotation value) {
        mAnnotationHolderLayout.removeAnnotation(value);
        _deepNativeMapView.forceCameraChanged();
    }

    public void removeAnnotations(Collection<Annotation> value) {
        mAnnotationHolderLayout.removeAnnotations(value);
        _deepNativeMapView.forceCameraChanged();
    }


    public void removeAllAnnotations() {
        mAnnotationHolderLayout.removeAllAnnotations();
        _deepNativeMapView.forceCameraChanged();
    }

    public List<Annotation> getAnnotations() {
        List<Annotation> list = new ArrayList<>();
        // A new list is returned, so adding to or removing from it leaves the holder's list
        // unchanged; the Annotation objects themselves are shared.
        list.addAll(mAnnotationHolderLayout.annotations);
        return list;
    }

    public Location getCenterCoordinate() {
        return _deepNativeMapView.getCenterCoordinate();
    }

    public boolean isNativeInitialized() {
        return _deepNativeMapView.isInitialized();
    }

    public Location getUserLocation() {
        return _userLocation;
    }

    /**
     * 设置用户位置，更新位置标签并传给地图。
     */
    public void setUserLocation(final Location currentLocation) {
        _userLocation = currentLocation;//定位点赋值
        if (currentLocation != null) {
            // The old pin is removed whenever a non-null location arrives, even when no new pin
            // will be added.
            if (_userLocationPin != null) {
                removeAnnotation(_userLocationPin);
            }

            if (_showsUserLocation) {
                // A new pin is created on every update, at the location's longitude and latitude
                // with 0 as the third value.
                _userLocationPin = new UserLocationAnnotation(getContext(), currentLocation.getLongitude(), currentLocation.getLatitude(), 0);
                addAnnotation(_userLocationPin);
            }
        }

        // A null location also reaches the native view; then the existing pin stays and
        // _userLocation becomes null.
        _deepNativeMapView.updateLocation(currentLocation);
    }

    public float getMapLevelHeight() {
        return _deepNativeMapView.getMapLevelHeight();
    }

    public int getLevel() {
        return _deepNativeMapView.getLevel();
    }

    public void setLevel(int level) {
        _deepNativeMapView.setLevel(level);
    }


    public HDMVec2 getMapCenter() {
        return _deepNativeMapView.getMapCenter();
    }


    /**
     * 重新加载样式。
     */
    public void reloadStyle() {
        _deepNativeMapView.reloadStyle();
    }

    /**
     * 设置地图的展现样式。
     *
     * @param styleName 样式名。
     */
    public void setStyle(final String styleName) {
        _deepNativeMapView.setStyle(styleName);
    }

    /**
     * 设置地图的展现样式。
     *
     * @param styleName 样式名。
     */
    public void setStyle(final String styleName, final String appName) {
        _deepNativeMapView.setStyle(styleName, appName);
    }

    /**
     * 重新加载地图。
     */
    public void reloadMap() {
        _deepNativeMapView.reloadMap();
    }


    /**
     * 镜头实时移动的通知。
     */
    public void setCameraDelegate(final CameraDelegate delegate) {
        _deepCameraDelegate = delegate;
        // The native view always gets mCameraDelegate, never the caller's object, so annotation
        // layout and compass updates keep running even when delegate is null.
        _deepNativeMapView.setCameraDelegate(mCameraDelegate);
    }

    public void setTapDelegate(final TapDelegate delegate) {
        _deepTapDelegate = delegate;
        // Unlike the camera case, the caller's tap delegate goes to the native view directly and
        // is also kept for onResume.
        _deepNativeMapView.setTapDelegate(delegate);
    }

    public HDMFeature getFeature(long fid) {
        // The lookup goes through the locator rather than the native view.
        return getLocator().getFeatureById(fid);
    }

    //获取地图楼层
    public int getMinimumLevel() {
        return _deepNativeMapView.getMinimumLevel();
    }


    //获取地图楼层
    public int getMaximumLevel() {
        return _deepNativeMapView.getMaximumLevel();
    }


    /**
     * 设置元素属性。
     */
    public void setFeatureAttribute(String key, String value, long fid) {
        _deepNativeMapView.setFeatureAttribute(key, value, fid);

    }

    /**
     * 设置元素属性，forceRefresh为true时立即刷新。
     */
    public void setFeatureAttribute(String key, String value, long fid, boolean forceRefresh) {
        _deepNativeMapView.setFeatureAttribute(key, value, fid, forceRefresh);

    }

    /**
     * 设置元素属性，forceRefresh为true时立即刷新。
     */
    public void setFeatureAttribute(String key, String value, String originalSerial, boolean forceRefresh) {
        _deepNativeMapView.setFeatureAttribute(key, value, originalSerial, forceRefresh);
    }

    /**
     * 设置元素属性。
     */
    public void setFeatureAttribute(String key, String value, String originalSerial) {
        _deepNativeMapView.setFeatureAttribute(key, value, originalSerial);
    }

    /**
     * 删除元素属性，forceRefresh为true时立即刷新。
     */
    public void removeFeatureAttribute(final String name, final long fid, final boolean forceRefresh) {
        _deepNativeMapView.removeFeatureAttribute(name, fid, forceRefresh);

    }

    /**
     * 删除元素属性。
     */
    public void removeFeatureAttribute(final String name, final long fid) {
        _deepNativeMapView.removeFeatureAttribute(name, fid);

    }

    /**
     * 删除元素属性，forceRefresh为true时立即刷新。
     */
    public void removeFeatureAttribute(final String name, final String originalSerial, final boolean forceRefresh) {
        _deepNativeMapView.removeFeatureAttribute(name, originalSerial, forceRefresh);
    }

    /**
     * 删除元素属性。
     */
    public void removeFeatureAttribute(final String name, final String originalSerial) {
        _deepNativeMapView.removeFeatureAttribute(name, originalSerial);
    }

    /**
     * 将样式属性的 globalAttributeName 的值设为 newValue，并立即刷新。
     *
     * @param globalAttributeName 样式属性名字
     * @param newValue            新值
     */
    public void setGlobalAttribute(String globalAttributeName, String newValue) {
        _deepNativeMapView.setGlobalAttribute(globalAttributeName, newValue, true);
    }

    /**
     * 将样式属性的 globalAttributeName 的值设为 newValue。
     *
     * @param globalAttributeName 样式属性名字
     * @param newValue            新值
     * @param forceRefresh        true，更新完属性值立即刷新呈现结果
     */
    public void setGlobalAttribute(final String globalAttributeName, final String newValue, final boolean forceRefresh) {
        _deepNativeMapView.setGlobalAttribute(globalAttributeName, newValue, forceRefresh);
    }

    /**
     * 删除样式属性 globalAttributeName，并立即刷新。
     *
     * @param globalAttributeName 样式属性名字
     */
    public void removeGlobalAttribute(String globalAttributeName) {
        _deepNativeMapView.removeGlobalAttribute(globalAttributeName, true);
    }

    /**
     * 删除样式属性 globalAttributeName。
     *
     * @param globalAttributeName 样式属性名字
     * @param forceRefresh        true，删除后立即刷新呈现结果
     */
    public void removeGlobalAttribute(String globalAttributeName, boolean forceRefresh) {
        _deepNativeMapView.removeGlobalAttribute(globalAttributeName, forceRefresh);
    }

    /**
     * 更新Feature样式属性，并立即刷新。
     *
     * @param stylename      自定义样式名称
     * @param attributeName  自定义属性名称
     * @param attributevalue 自定义属性值
     */
    public void setFeatureStyle(String stylename, String attributeName, String attributevalue) {
        setFeatureStyle(stylename, attributeName, attributevalue, true);
    }

    /**
     * 更新Feature样式属性
     *
     * @param stylename      自定义样式名称
     * @param attributeName  自定义属性名称
     * @param attributevalue 自定义属性值
     */
    public void setFeatureStyle(String stylename, String attributeName, String attributevalue, boolean forceRefresh) {
        _deepNativeMapView.setFeatureStyle(stylename, attributeName, attributevalue, forceRefresh);
    }

    //高频刷新
    protected void updateCompass() {
        HDMMapCamera camera = getCamera();
        if (camera == null) {
            return;
        }
        // The camera bearing is cast to float and shown as the compass azimuth; this runs on every
        // camera change while the compass is shown.
        final float azimuth = (float) camera.getBearingAngle();
        mCompassView.setAzimuth(azimuth);
    }

    public void showCompass(final boolean shows) {
        _showsCompass = shows;
        if (mCompassView != null) {
            // The azimuth is refreshed before the view becomes visible, so the compass does not
            // first appear at an old angle.
            updateCompass();
            mCompassView.setVisibility(shows ? VISIBLE : GONE);
        }
    }

    public boolean isShowsCompass() {
        return _showsCompass;
    }


    public void setReadyDelegate(ReadyDelegate readyDelegate) {
        // Replaces the delegate the load methods set; the next onFinishLoad calls this one.
        _readyDelegate = readyDelegate;
    }

    /**
     * 加载状态监听器。
     */
    public interface LoadDelegate extends NativeMapView.LoadDelegate {}

    /**
     * 镜头状态改变通知。
     */
    public interface CameraDelegate extends NativeMapView.CameraDelegate {
    }

    /**
     * These interfaces extend the native ones so MapView's delegate objects can be handed to the
     * native setters unchanged.
     */
    public interface TapDelegate extends NativeMapView.TapDelegate {
    }

    /**
     * Called by updateLocation before the location is applied to the pin and the native view.
     */
    public interface LocationUpdateDelegate {
        void positionDidUpdate(Location currentLocation, HDMUserTrackingMode userTrackingMode);
    }

    /**
     * 就绪状态监听器。
     */
    public interface ReadyDelegate {
        /**
         * Receives this MapView, either from onFinishLoad or directly from loadAsync.
         */
        void onReady(MapView mapView);
    }
}
