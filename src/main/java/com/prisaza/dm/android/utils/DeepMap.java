/*
 * Manages one map package: it unzips a zip into a cache folder, reads its map.json, copies the
 * unpacked files into a per-customer, per-project, per-instance folder, and records installed and
 * latest-used maps as Gson JSON in the "installed" SharedPreferences file. Update checks and
 * installs go through MapDownloader. The asynchronous variants run on a new thread and post
 * results to a Handler, while the Sync variants call the delegate directly on the caller's thread.
 * Objects also travel through a Parcel, where the write order and the read order must match. The
 * config getters load MapResourcesConfig from map_resources.plist in the installed folder, then
 * MapConfig from the file it names under sourcePath.
 */
package com.prisaza.dm.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import com.prisaza.dm.android.mapsdk.MapConfig;
import com.prisaza.dm.android.mapsdk.MapResourcesConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * DeepMap is a util class that used to manage the Maps. Provides the methods
 * for check the map available and install the map. You can check the map
 * availability by init the DeepMap and using the isValid() method.
 * <p>
 * Using the {@link #getLatestDeepMap(Context)} to get the latest used DeepMap.
 * <p>
 * Using the {@link #installMapUpdate(Context, DeepMap, MapInstallDelegate)} to
 * update and install the map
 */
public class DeepMap implements Parcelable {
    private static final String TAG = "DeepMap";
    public static final String CUSTOMER_HDMI_NAME = "hdmi";
    public static final String DEFAULT_MAP_FOLDER = "DeepMap";

    public static final String DEFAULT_MAP_FILENAME = "DeepMap.zip";
    /**
     * Both this and MAPS_CONFIG_FILENAME are "map.json". This one only forms the
     * availableRemoteMaps path, while MAPS_CONFIG_FILENAME is the file initWithPackageInfo reads
     * from an unzipped package.
     */
    public static final String DEFAULT_MAP_CONFIG_FILENAME = "map.json";

    /**
     * These are keys inside the SharedPreferences file named by MAPS_INSTALLED. MAP_VERSION holds
     * the latest-used map as JSON, and MAP_ASSETS_VERSION holds the map built from the bundled
     * zip. MAPS_INSTALLED is both the file name and the key of the installed-map JSON array.
     */
    public static final String MAP_VERSION = "mapVersion";
    public static final String MAP_ASSETS_VERSION = "mapAssetsVersion";
    public static final String MAPS_INSTALLED = "installed";

    public static final String BASE_URL = "http://update.mapserver.example/map/v2/";
    public static final String MAPS_CONFIG_FILENAME = "map.json";

    /**
     * These are the instance folder names used in the install path and the remote paths. Only an
     * exact "live" in a package's instance field sets isLive; any other value means testing.
     */
    public static final String MAPS_CONFIG_LIVE = "live";
    public static final String MAPS_CONFIG_TEST = "testing";

    /**
     * This is the subfolder under the files path that every install must resolve inside, which
     * installMap enforces through isInsideFolder.
     */
    public static final String MAPS_ROOT_FOLDER = "deepMaps";
    /**
     * Rebuilds instances through the protected Parcel constructor, so the field order there must
     * follow writeToParcel.
     */
    public final static Creator<DeepMap> CREATOR = new Creator<DeepMap>() {
        @Override
        public DeepMap createFromParcel(Parcel source) {
            return new DeepMap(source);
        }

        @Override
        public DeepMap[] newArray(int size) {
            return new DeepMap[size];
        }
    };
    /**
     * Folder holding the unzipped package. installMap copies from it, and getMapConfig resolves
     * the config file name against it.
     */
    public String sourcePath = "";
    public String customerName = "";
    public boolean isLive;
    @SerializedName("map_size")
    public long size;
    public String projectName = "";
    public String targetSDKVersion = "";
    private String remotePath = "";
    String availableRemoteMaps = "";
    @SerializedName("map_comment")
    public String mapComment;
    /**
     * Milliseconds parsed from the updated string, or 0 when it is absent or unparsable. isValid
     * rejects 0, and equals compares this value, so it is what separates two versions of the same
     * map.
     */
    public long creationDate = 0;
    @SerializedName("map_file")
    public String fileName = DEFAULT_MAP_FILENAME;
    /**
     * Both configs are filled lazily by their getters. They are not written to a Parcel, so a
     * parcelled copy loads them again on first use.
     */
    MapResourcesConfig mapResourcesConfig = null;
    MapConfig mapConfig = null;
    @SerializedName("map_updated")
    public String updated;

    /**
     * Leaves every field at its default and does not use the context. Callers fill the fields
     * afterwards, through initWithPackageInfo or init.
     */
    public DeepMap(Context context) {

    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding a field means changing both places
     * in the same position.
     */
    protected DeepMap(Parcel in) {
        this.customerName = in.readString();
        this.projectName = in.readString();
        this.targetSDKVersion = in.readString();
        this.remotePath = in.readString();
        this.availableRemoteMaps = in.readString();
        this.creationDate = in.readLong();
        this.isLive = in.readByte() != 0;
        this.mapComment = in.readString();
        this.fileName = in.readString();
        this.updated = in.readString();
        this.size = in.readLong();
        this.sourcePath = in.readString();
    }

    /**
     * Create a DeepMap object by unzip the map file.
     *
     * @param context  an Android context
     * @param mapFiles the map filename/path in zip formate
     */
    public DeepMap(Context context, String mapFiles) {
        // A missing file returns early and leaves every field at its default.
        File zipFile = new File(mapFiles);
        if (!zipFile.exists()) {
            logError("Error loading map: File doesn't exist " + mapFiles);
            return;
        }
        // The result can be "" when no cache directory is readable and writable.
        String path = getMapCachePath(context);
        Decompress decompress = new Decompress(context, zipFile.getAbsolutePath(), path);
        // An unzip failure is only logged. The steps below still read whatever map.json sits in
        // the cache folder, and initWithPackageInfo returns false when none can be read.
        if (!decompress.unzip()) {
            logError("Error loading map: Can't unzip mapPackage " + mapFiles + " " + "into " + path);
        } else {
            logDebug("Unzipped file " + mapFiles);
        }
        initWithPackageInfo(path);

        installMap(context);
        // This must run after installMap, because getMapResourceConfig reads map_resources.plist
        // from the installed folder and caches a default if the file is not there yet.
        mapResourcesConfig = getMapResourceConfig(context);
        mapConfig = getMapConfig(context);
    }

    /**
     * Check on a background thread whether an update of the latest used map is available
     * and report the result through the handler of the calling thread, or of the main thread when
     * the calling thread has no message loop.
     *
     * @param context  Application context
     * @param delegate receives the result of the check
     */
    public static void checkForMapUpdate(final Context context, final MapUpdateDelegate delegate) {
        // Without a stored latest map, the else branch reports false and null right away on the
        // calling thread.
        final DeepMap deepMap = getLatestDeepMap(context);
        if (deepMap != null) {
            // The Looper is picked before the thread starts, because the worker thread has none.
            // The delegate therefore runs on the caller's looper thread, or on the main thread
            // when the caller has no looper.
            final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final DeepMap latest = new MapDownloader(context, deepMap.customerName, deepMap.isLive).checkForUpdate(deepMap);
                    // equals compares project, customer, creationDate and isLive. A null result
                    // from checkForUpdate also counts as different, so the delegate can receive
                    // true together with a null map.
                    final boolean update = !deepMap.equals(latest);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "checkForMapUpdate: " + update + " DeepMap is " +
                                    latest);
                            if (delegate != null) {
                                delegate.onResult(update, latest);
                            }
                        }
                    });
                }
            }).start();
        } else {
            Log.e(TAG, "can't call checkForMapUpdate: DeepMap is null");
            if (delegate != null) {
                delegate.onResult(false, null);
            }
        }
    }

    /**
     * Does nothing at all when the delegate is null. Otherwise it runs checkForUpdate on the
     * calling thread and blocks until it returns.
     */
    public static void checkForMapUpdateSync(final Context context, final MapUpdateDelegate delegate) {
        if (delegate == null) return;
        final DeepMap deepMap = getLatestDeepMap(context);
        if (deepMap != null) {
            final DeepMap latest = new MapDownloader(context, deepMap.customerName, deepMap.isLive).checkForUpdate(deepMap);
            final boolean update = !deepMap.equals(latest);
            delegate.onResult(update, latest);
        } else {
            Log.e(TAG, "can't call checkForMapUpdate: DeepMap is null");
            delegate.onResult(false, null);
        }
    }

    /**
     * Walks the tree recursively, creating each destination directory with mkdir, so the parent of
     * dest must already exist; installMap ensures this for the top level with mkdirs. Plain files
     * go to copyFile, which logs errors instead of throwing them.
     */
    private static void copyDirectoryToDirectory(File src, File dest) throws IOException {

        Log.i(TAG, "copyDirectoryToDirectory: " + src);
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }
            String files[] = src.list();
            for (int i = 0; i < src.listFiles().length; i++) {
                File srcFile = new File(src, files[i]);
                File destFile = new File(dest, files[i]);
                copyDirectoryToDirectory(srcFile, destFile);
            }
        } else {
            copyFile(src, dest);
        }


    }

    /**
     * Copy a single file. Failures are logged instead of thrown.
     *
     * @param src source file
     * @param dst destination file
     */
    private static void copyFile(File src, File dst) {
        // A null src or dst copies nothing. The streams opened so far are always closed in the
        // finally block, and the output is flushed before it is closed.
        InputStream in = null;
        OutputStream out = null;
        try {

            if (src != null && dst != null) {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at end of file. Only the len bytes actually read are written, so
                // the last partial buffer is copied exactly.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * get the default DeepMap from assets
     * get map from map that have been saved before or the map included in the assets
     *
     * @param context Application context
     * @return DeepMap matched to default map.zip {@link #DEFAULT_MAP_FILENAME}.If map is not found or initialization failed return null
     */
    public static DeepMap getAssetsDeepMap(Context context) {
        // The first call unzips the bundled zip and stores the result under MAP_ASSETS_VERSION.
        // Later calls return that stored JSON without touching the assets, so a changed bundled
        // zip is not picked up while the key remains.
        if (context == null) return null;

        SharedPreferences preferences = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        // return the assets DeepMap saved before
        String saved = preferences.getString(MAP_ASSETS_VERSION, "");
        DeepMap deepMap = null;
        if (!TextUtils.isEmpty(saved)) {
            deepMap = new Gson().fromJson(saved, DeepMap.class);
// return default map
        } else {
            deepMap = getDefaultMap(context);
            if (deepMap != null) {
                preferences.edit().putString(MAP_ASSETS_VERSION, new Gson().toJson(deepMap)).apply();
            }
        }
        return deepMap;
    }

    /**
     * Get the default map which was included in the assets resource.
     *
     * @param context Application context
     * @return return the default map.
     */
    public static DeepMap getDefaultMap(Context context) {
        long startTime = System.currentTimeMillis();
        DeepMap defaultMap = new DeepMap(context);
        InputStream stream = null;
        String assetsFile = null;
        try {
            stream = context.getAssets().open(DEFAULT_MAP_FILENAME);
            assetsFile = "assets://" + DEFAULT_MAP_FILENAME;
            // The stream is closed right away because Decompress opens the asset itself from the
            // path.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(assetsFile)) {
            String path = getMapCachePath(context);
            Decompress decompress = new Decompress(context, assetsFile, path);
            if (decompress.unzip()) {
                if (defaultMap.initWithPackageInfo(path)) {
                    // Logs the elapsed time at error level, but only on success.
                    logError("DeepMap.getDefaultMap took: " + (System.currentTimeMillis() - startTime) + " milliseconds");
                    return defaultMap;
                }
            }
        } else {
            logError("Can't find data " + DEFAULT_MAP_FILENAME);
        }
        return null;
    }

    /**
     * get installed maps
     *
     * @param context Application context
     * @return return the list of installed DeepMaps
     */
    public static List<DeepMap> getInstalledMaps(Context context) {
        // Always returns a mutable ArrayList so installMap can append to it. A null context or a
        // missing key gives an empty list, because Gson returns null for an empty string.
        List<DeepMap> installedMaps = new ArrayList<>();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
            String installed = preferences.getString(MAPS_INSTALLED, "");
            DeepMap[] maps = new Gson().fromJson(installed, DeepMap[].class);
            if (maps != null) {
                installedMaps.addAll(Arrays.asList(maps));
            }
            return installedMaps;
        }
        return installedMaps;
    }

    /**
     * Get the latest used map
     *
     * @param context Application context
     * @return Return null while map info can't be read correctly, or return the latest used map
     */
    public static DeepMap getLatestDeepMap(Context context) {
        // Returns null for a null context or when MAP_VERSION was never stored or was removed by
        // resetLatestDeepMap.
        if (context == null) return null;
        SharedPreferences preferences = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        String saved = preferences.getString(MAP_VERSION, "");
        if (TextUtils.isEmpty(saved)) return null;
        return new Gson().fromJson(saved, DeepMap.class);
    }

    /**
     * Tries the external cache directory first, then the internal one. Within the chosen directory
     * it uses an "hdm" subfolder, or the directory itself when that subfolder cannot be created.
     * It returns "" only when neither directory is readable and writable.
     */
    public static String getMapCachePath(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null && cacheDir.canRead() && cacheDir.canWrite()) {
            File hdm = new File(cacheDir, "hdm");
            if (!hdm.exists() && !hdm.mkdir()) {
                return cacheDir.getAbsolutePath();
            }
            return hdm.getAbsolutePath();
        }

        cacheDir = context.getCacheDir();
        if (cacheDir != null && cacheDir.canRead() && cacheDir.canWrite()) {
            File hdm = new File(cacheDir, "hdm");
            if (!hdm.exists() && !hdm.mkdir()) {
                return cacheDir.getAbsolutePath();
            }
            return hdm.getAbsolutePath();
        }
        return "";
    }

    /**
     * Prefers the external files directory, then the internal one, then the cache path. The maps
     * root builds on this, so a change in storage availability moves where installed maps are
     * looked up.
     */
    public static String getMapFilesPath(Context context) {
        String path = "";
        File dir = context.getExternalFilesDir(null);
        if (dir != null && dir.canRead() && dir.canWrite()) {
            path = dir.getAbsolutePath();
        } else {
            dir = context.getFilesDir();
            if (dir != null && dir.canRead() && dir.canWrite()) {
                path = dir.getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(path)) {
            return getMapCachePath(context);
        }
        return path;
    }

    public static String getMapsRootFolder(Context context) {
        // For example, an internal files directory of /data/x/files gives /data/x/files/deepMaps.
        return getMapFilesPath(context) + File.separator + MAPS_ROOT_FOLDER;
    }

    /**
     * Reads a JSON file with the same keys as map.json and converts it through
     * CurrentDeepMap.getDeepMap. An empty path or any I/O or JSON error gives null.
     */
    public static DeepMap getUsedMap(Context context, String path) {
        if (TextUtils.isEmpty(path)) return null;
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(path)));
            CurrentDeepMap deepMap = new Gson().fromJson(jsonReader, CurrentDeepMap.class);
            jsonReader.close();
            return deepMap.getDeepMap(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * check available of the installed map and download the update. if download successfully, install the map.
     *
     * @param context  Application context
     * @param delegate receives the progress of the installation
     */
    public static void installMapUpdate(final Context context, final MapInstallDelegate delegate) {
        // A missing latest map fails on the calling thread. checkForUpdate also runs synchronously
        // here, and whatever map it returns is installed without comparing it to the current one.
        final DeepMap deepMap = getLatestDeepMap(context);
        if (deepMap == null) {
            if (delegate != null) {
                delegate.onFailed("Can't Download or Install map is null");
            }
            return;
        }
        final MapDownloader mapDownloader = new MapDownloader(context, deepMap.customerName, deepMap.isLive);
        DeepMap map = mapDownloader.checkForUpdate(deepMap);
        installMapUpdate(context, map, delegate);
    }

    /**
     * install update. if download successfully, install the map.
     *
     * @param context  Application context
     * @param map      the deepmap to be downloaded and installed
     * @param delegate receives the progress of the installation
     */
    public static void installMapUpdate(final Context context, final DeepMap map, final MapInstallDelegate delegate) {
        // A null map produces no callback at all. All three outcomes are posted to the same
        // handler, so onStart is always delivered before onFinish or onFailed.
        if (map != null) {
            final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (delegate != null) {
                                delegate.onStart(map);
                            }
                        }
                    });
                    try {

                        boolean success = MapDownloader.downloadAndInstallMap(context, map);
                        if (success) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (delegate != null) {
                                        delegate.onFinish(map);
                                    }
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (delegate != null) {
                                        delegate.onFailed("Can't Download or Install map " + map);
                                    }
                                }
                            });
                        }

                    } catch (final IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (delegate != null) {
                                    delegate.onFailed("Error while downloading and installing map: " + e.getMessage());
                                }
                            }
                        });
                    }
                }
            }).start();

        }
    }

    /**
     * Runs entirely on the calling thread, and the delegate must be non-null. Without a latest map
     * it falls back to the bundled map: it installs that map locally first, then checks for and
     * installs an update of it.
     */
    public static void installMapUpdateSync(final Context context, final MapInstallDelegate delegate) {

        final DeepMap deepMap = getLatestDeepMap(context);
        if (deepMap != null) {
            installMapUpdateSync(context, new MapDownloader(context, deepMap.customerName, deepMap.isLive).checkForUpdate(deepMap), delegate);
        } else {
            DeepMap assetsDeepMap = getAssetsDeepMap(context);
            if (assetsDeepMap != null) {
                assetsDeepMap.installMap(context);
            } else {
                delegate.onFailed("Can't Download or Install map is null");
                return;
            }
            final MapDownloader mapDownloader = new MapDownloader(context, assetsDeepMap.customerName, assetsDeepMap.isLive);
            DeepMap map = mapDownloader.checkForUpdate(assetsDeepMap);
            installMapUpdateSync(context, map, delegate);
        }


    }

    /**
     * Blocks the caller for the whole download and install. The delegate must be non-null, because
     * it is called without a check.
     */
    public static void installMapUpdateSync(final Context context, final DeepMap map, final MapInstallDelegate delegate) {
        if (map != null) {

            delegate.onStart(map);
            try {
                boolean success = MapDownloader.downloadAndInstallMap(context, map);
                if (success) {
                    delegate.onFinish(map);
                } else {
                    delegate.onFailed("Can't Download or Install map " + map);
                }

            } catch (IOException e) {
                delegate.onFailed("Error while downloading and installing map: " + e.getMessage());
            }
        } else {
            delegate.onFailed("Can't Download or Install map is null");
        }
    }

    private static void logDebug(String message) {
        Log.d(TAG, message);
    }

    private static void logError(String message) {
        Log.e(TAG, message);
    }

    private static void logInfo(String message) {
        Log.i(TAG, message);
    }

    private static void logWarning(String message) {
        Log.w(TAG, message);
    }

    /**
     * parse last_updated tick
     */
    private static long parseTime(String last_updated) {
        // Null or empty input gives 0, and so does an unparsable string. The pattern has no zone,
        // so the device's default time zone applies. parse(String) reads from the start and
        // ignores trailing text, so extra fractional seconds or a zone suffix after the seconds
        // are dropped.
        if (TextUtils.isEmpty(last_updated)) return 0;
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        long lastUpdated = 0;
        try {
            lastUpdated = parser.parse(last_updated).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lastUpdated;
    }

    /**
     * Removes only MAP_VERSION. The installed list and the stored bundled map remain, so
     * installMapUpdateSync then takes its bundled-map branch.
     */
    public static void resetLatestDeepMap(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
            preferences.edit().remove(MAP_VERSION).apply();
        }
    }

    /**
     * Overwrites the whole stored array. apply updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private static void saveInstalledMaps(Context context, List<DeepMap> maps) {

        String list = new Gson().toJson(maps);

        SharedPreferences preferences = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        preferences.edit().putString(MAPS_INSTALLED, list).apply();
    }

    /**
     * Save this map as the latest map under the key {@link #MAP_VERSION}
     *
     * @param context Application Context
     * @param map     DeepMap to be saved
     * @return always true
     */
    public static boolean setLatestDeepMap(Context context, DeepMap map) {
        Log.d(TAG, "setLatestDeepMap() called with: map = [" + map + "]");
        SharedPreferences preferences = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        // Stored as Gson JSON under MAP_VERSION, which getLatestDeepMap and both update checks
        // read back.
        preferences.edit().putString(MAP_VERSION, new Gson().toJson(map)).apply();
        return true;
    }

    /**
     * Matches the same map line (project, customer and instance) while ignoring creationDate. Two
     * versions of one project therefore compare the same here, but not under equals.
     */
    public boolean compareSame(DeepMap map) {
        boolean isSame = false;
        if (map != null && DeepMap.class == map.getClass()
                && this.projectName.equals(map.projectName)
                && this.customerName.equals(map.customerName)
                && this.isLive == map.isLive) {
            isSame = true;
        }
        return isSame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        // The exact-class test means a subclass instance never equals a DeepMap.
        if (obj != null && DeepMap.class == obj.getClass()) {
            DeepMap map = ((DeepMap) obj);
            same = this.projectName.equals(map.projectName)
                    && this.customerName.equals(map.customerName)
                    && this.creationDate == map.creationDate
                    && this.isLive == map.isLive;
        }
        return same;
    }

    /**
     * An empty installed path means nothing exists. Otherwise it only checks that
     * map_resources.plist is present in the installed folder.
     */
    public boolean existsMapConfig(Context context) {
        boolean exists = false;
        String installedPath = getInstalledPath(context);
        if (!TextUtils.isEmpty(installedPath)) {
            File file = new File(installedPath, "map_resources.plist");
            exists = file.exists();
        }

        return exists;
    }

    public String getInstalledPath(Context context) {
        // For example, customer c1, project p1 and isLive true give <files
        // path>/deepMaps/c1/p1/live.
        return getMapsRootFolder(context) + File.separator + this.customerName + File.separator + projectName + File.separator + (isLive ? MAPS_CONFIG_LIVE : MAPS_CONFIG_TEST);
    }

    public MapConfig getMapConfig(Context context) {
        // A successful load is cached. A failure returns null without caching, so the next call
        // tries again.
        if (mapConfig == null) {
            if (this.mapResourcesConfig == null) {
                this.mapResourcesConfig = getMapResourceConfig(context);
            }

            JsonReader jsonReader = null;
            try {
                // The file name comes from the resources config, but the folder is sourcePath, the
                // unzipped package, not the installed folder. The NullPointerException catch also
                // covers a null name.
                File configfile = new File(this.sourcePath, this.mapResourcesConfig.getMapConfig());
                jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(configfile)));
                mapConfig = new Gson().fromJson(jsonReader, MapConfig.class);
                jsonReader.close();
                return mapConfig;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }
            return null;
        }
        return mapConfig;
    }

    public MapResourcesConfig getMapResourceConfig(Context context) {
        // Any error, such as a missing plist, caches an empty MapResourcesConfig. Later calls then
        // never re-read the plist from disk.
        if (mapResourcesConfig == null) {
            try {
                String installedPath = getInstalledPath(context);
                File configFile = new File(installedPath, "map_resources.plist");
                mapResourcesConfig = MapResourcesConfig.readPlistStream(new FileInputStream(configFile));
            } catch (Exception e) {
                mapResourcesConfig = new MapResourcesConfig();

            }
        }
        return mapResourcesConfig;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /**
     * convert CurrentDeepMap to this class
     *
     * @param context      Application context
     * @param customerName customerName
     * @param projectName  projectName
     * @param isLive       is live or test
     * @param mapComment   mapcomments
     * @param size         map size
     */
    public void init(Context context, String customerName, String projectName, boolean isLive, String mapComment, long size) {

        // Callers must set updated and fileName first, because creationDate and remotePath are
        // derived from them. These remote paths always use "/", unlike initWithPackageInfo; for
        // example c1, live and m.zip give c1/live/m.zip.
        this.projectName = projectName;
        this.targetSDKVersion = "";
        this.customerName = customerName;
        this.isLive = isLive;
        this.mapComment = mapComment;
        this.size = size;
        creationDate = parseTime(updated);
        remotePath = customerName + "/" + (isLive ? MAPS_CONFIG_LIVE : MAPS_CONFIG_TEST) + "/" + fileName;
        availableRemoteMaps = customerName + "/" + (isLive ? MAPS_CONFIG_LIVE : MAPS_CONFIG_TEST) + "/" + DEFAULT_MAP_CONFIG_FILENAME;
    }

    /**
     * Initialize the DeepMap object to read the package information from the unzip files.
     *
     * @param path the path of the unzipped files
     * @return true if the object successfully initialized, otherwise return false.
     */
    public boolean initWithPackageInfo(String path) {
        // sourcePath is set before reading, so it keeps the path even when this returns false.
        // Only I/O errors lead to false.
        this.sourcePath = path;
        try {
            File configfile = new File(path, MAPS_CONFIG_FILENAME);
            // map.json is decoded as UTF-8 here, regardless of the platform charset.
            JsonReader jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(configfile), "UTF-8"));
            CurrentDeepMap map = new Gson().fromJson(jsonReader, CurrentDeepMap.class);
            jsonReader.close();
            this.projectName = map.project_name;
            this.targetSDKVersion = map.target_sdk_version;
            this.customerName = map.customer_name;
            this.isLive = MAPS_CONFIG_LIVE.equals(map.instance);
            this.mapComment = map.current_map_comment;
            this.size = map.current_map_size;
            this.updated = map.current_map_updated;
            creationDate = parseTime(map.current_map_updated);
            this.fileName = map.current_map_file;
            // Unlike init, these paths are joined with File.separator.
            remotePath = this.customerName + File.separator + (isLive ? MAPS_CONFIG_LIVE : MAPS_CONFIG_TEST) + File.separator + fileName;
            availableRemoteMaps = this.customerName + File.separator + (isLive ? MAPS_CONFIG_LIVE : MAPS_CONFIG_TEST) + File.separator + DEFAULT_MAP_CONFIG_FILENAME;
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * After the source and path checks it creates the target folder, copies the package and
     * appends this map to the stored list. Copy errors are only printed, so the list is still
     * updated and true is returned. The entry is appended on every call, with no check for an
     * equal one already in the list.
     */
    public boolean installMap(Context context) {

        if (this.isInstalled(context) && this.isExist(context)) {
            logDebug("Map was already installed: " + this.getInstalledPath(context));
            return true;
        }
        if (this.sourcePath == null) {
            logError("Map failed to install: SourcePath is null ");
            return false;
        }
        File src = new File(this.sourcePath);
        // listFiles returns null when the path is not a directory or cannot be read.
        if (!src.exists() || src.listFiles() == null) {
            logError("Map failed to install: Failed to list files in " + this.sourcePath);
            return false;
        }

        String installPath = getInstalledPath(context);
        File file = new File(installPath);

        try {
            // customerName and projectName come from map.json and become path segments. Canonical
            // paths resolve segments like "..", so a customer of "../x" would land outside
            // deepMaps and is refused.
            if (!isInsideFolder(new File(getMapsRootFolder(context)), file)) {
                logError("Map failed to install: install path is outside of the maps folder " + installPath);
                return false;
            }
        } catch (IOException e) {
            logError("Map failed to install: can't resolve install path " + installPath);
            return false;
        }

        if (file.exists() || file.mkdirs()) {
            try {
                Log.d(TAG, "installMap: files from " + src + " to " + file);
                copyDirectoryToDirectory(src, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        List<DeepMap> installed = getInstalledMaps(context);
        installed.add(this);
        saveInstalledMaps(context, installed);
        return true;
    }

    /**
     * The separator is appended so that a sibling such as deepMaps2 does not count as inside
     * deepMaps. The root itself also does not count as inside.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private boolean isInstalled(Context context) {
        // The map is always treated as not installed, so installMap copies the files again.
        return false;
    }

    /**
     * Installed files exist exactly when existsMapConfig finds map_resources.plist.
     */
    public boolean isExist(Context context) {
        return existsMapConfig(context);
    }

    /**
     * Check if customerName, projectName, creationDate and fileName are empty or not.
     *
     * @param context Application Context
     * @return true if all the params exists otherwise false.
     */
    public boolean isValid(Context context) {

        // The context is not used. A map whose updated string was missing or unparsable has a
        // creationDate of 0 and is therefore invalid.
        return !TextUtils.isEmpty(projectName) && !TextUtils.isEmpty(customerName) && creationDate != 0
                && !TextUtils.isEmpty(fileName);
    }

    @Override
    public String toString() {
        // Used in log lines and failure messages. The label "test:" is followed by the instance
        // name, either live or testing.
        return fileName + "  comment:" + mapComment + " " + customerName + " pj:" + projectName + " test:" + (isLive ? MAPS_CONFIG_LIVE : MAPS_CONFIG_TEST)
                + " time:" + updated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.customerName);
        dest.writeString(this.projectName);
        dest.writeString(this.targetSDKVersion);
        dest.writeString(this.remotePath);
        dest.writeString(this.availableRemoteMaps);
        dest.writeLong(this.creationDate);
        dest.writeByte(this.isLive ? (byte) 1 : (byte) 0);
        dest.writeString(this.mapComment);
        dest.writeString(this.fileName);
        dest.writeString(this.updated);
        dest.writeLong(this.size);
        dest.writeString(this.sourcePath);
    }

    /**
     * The DeepMap package information in JSON format
     */
    public class CurrentDeepMap {
        /**
         * These fields mirror the keys of a map.json package file. initWithPackageInfo copies them
         * field by field, and getDeepMap builds a detached DeepMap from them.
         */
        @SerializedName("customer_name")
        String customer_name;

        @SerializedName("instance")
        String instance;

        @SerializedName("current_map_comment")
        String current_map_comment;

        @SerializedName("current_map_file")
        String current_map_file;

        @SerializedName("current_map_size")
        long current_map_size;

        @SerializedName("current_map_updated")
        String current_map_updated;


        @SerializedName("project_name")
        String project_name;

        @SerializedName("target_sdk_version")
        String target_sdk_version;

        DeepMap getDeepMap(Context context) {
            // updated and fileName are set before init because init derives creationDate and the
            // remote paths from them.
            DeepMap deepMap = new DeepMap(context);
            deepMap.updated = current_map_updated;
            deepMap.fileName = current_map_file;
            deepMap.init(context, customer_name, project_name, MAPS_CONFIG_LIVE.equals(instance), current_map_comment, current_map_size);
            return deepMap;
        }

    }

    /**
     * Gson binds name and last_updated by their serialized names. The other fields bind only under
     * their own names, and toString prints the numeric lastUpdate, not the raw last_update string.
     */
    public class DeepMapProject {
        @SerializedName("name")
        String projectName;

        @SerializedName("last_updated")
        String last_update;

        String customerName;
        boolean isLive;
        long lastUpdate;

        @Override
        public String toString() {
            return customerName + " " + projectName + " " + (isLive ? MAPS_CONFIG_LIVE : MAPS_CONFIG_TEST) + " " + lastUpdate;

        }
    }

    /**
     * In the asynchronous installMapUpdate these callbacks arrive on the chosen handler thread. In
     * the Sync variants they are called directly. onStart always comes before onFinish or
     * onFailed, and failures are reported only as a message string.
     */
    public interface MapInstallDelegate {
        void onStart(DeepMap map);

        void onFinish(DeepMap map);

        void onFailed(String error);

    }

    /**
     * update is true whenever the returned map does not equal the latest stored one under equals.
     * The map may be null, both when no map is stored and when the check returns nothing.
     */
    public interface MapUpdateDelegate {
        public void onResult(boolean update, DeepMap deepMap);

    }
}
