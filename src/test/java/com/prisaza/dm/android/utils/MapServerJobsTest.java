/*
 * Exercises DeepMap's update checks and installs and MapDownloader's listings against a local map
 * server. Before each test, the server's URL is placed in a system property. The served tree lists
 * maps for customer sample, instance live: hall with the NEW timestamp and annex with OLD, but
 * only hall's package hall-2.zip is actually served. install writes a local hall package with a
 * chosen timestamp and records it as the latest map. The callbacks append strings to calls and
 * record their thread in threads, and await pumps the main looper until the expected number of
 * calls has arrived, because the async variants deliver results through it.
 */
package com.prisaza.dm.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.stubs.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** DeepMap and MapDownloader against the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapServerJobsTest {
    /**
     * The served hall carries NEW; a local install with OLD is older than it, and one with NEW is
     * equal to it.
     */
    private static final String NEW = "2026-02-01T10:00:00";
    private static final String OLD = "2026-01-15T10:00:00";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File served;
    private MapServer server;
    /**
     * Synchronized because worker threads append while the test thread reads.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();

    @Before
    public void setUp() throws IOException {
        served = folder.newFolder("served");
        // Written with single quotes for readability; write turns them into double quotes.
        write(new File(served, "sample/live/maps.json"), "{'customer_name':'sample','instance':'live','maps':["
                + "{'project_name':'hall','versions':[{'map_file':'hall-2.zip','map_updated':'" + NEW + "'}]},"
                + "{'project_name':'annex','versions':[{'map_file':'annex.zip','map_updated':'" + OLD + "'}]}]}");
        // annex.zip is listed but never written, so installing annex fails with an HTTP error.
        mapPackage(new File(served, "sample/live/hall-2.zip"), "hall", "hall-2.zip", NEW);
        server = new MapServer(served);
        // MapDownloader takes the server URL from this property; tearDown clears it so it cannot
        // reach other tests.
        System.setProperty(MapDownloader.MAP_SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(MapDownloader.MAP_SERVER_URL_PROPERTY);
    }

    @Test
    public void checkForMapUpdateSyncFindsNewerMapOnly() throws IOException {
        DeepMap.checkForMapUpdateSync(context, this::result);
        // Nothing installed: no update and a null map.
        assertEquals("result false null", calls.get(0));

        install(OLD);
        DeepMap.checkForMapUpdateSync(context, this::result);
        // Installed hall with OLD against served hall with NEW: the update is hall-2.zip.
        assertEquals("result true sample/live/hall-2.zip", calls.get(1));

        install(NEW);
        DeepMap.checkForMapUpdateSync(context, this::result);
        // Equal timestamps: no update, and the installed map itself is reported.
        assertEquals("result false sample/live/hall.zip", calls.get(2));
    }

    @Test
    public void checkForMapUpdateReportsOnCallingThread() throws IOException {
        install(OLD);
        // Called from the test thread, which owns the main looper, so the result arrives only once
        // await idles that looper.
        DeepMap.checkForMapUpdate(context, this::result);
        await(1);
        assertEquals("result true sample/live/hall-2.zip", calls.get(0));
    }

    @Test
    public void asyncCallsFromAThreadWithoutLooperReportOnTheMainThread() throws Exception {
        install(OLD);
        // fetchAvailableMaps keeps the order of the served list, so index 1 is annex.
        DeepMap annex = new MapDownloader(context, "sample", true).fetchAvailableMaps().get(1);
        // This thread has no Looper, so the async calls must deliver their callbacks elsewhere.
        Thread caller = new Thread(() -> {
            DeepMap.checkForMapUpdate(context, this::result);
            DeepMap.installMapUpdate(context, annex, delegate()); // not served: fails
        });
        caller.start();
        caller.join();
        // Three calls expected: the update result, then start and failed for annex.
        await(3);
        assertTrue(calls.toString(), calls.contains("result true sample/live/hall-2.zip") && calls.contains("start annex.zip"));
        // Every callback ran on the main looper's thread, none on the caller or on a worker.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void noMapStoredNorInTheAssetsIsAFailure() {
        // No await is needed: this async call has already reported its failure by the time of the
        // assertion below.
        DeepMap.installMapUpdate(context, delegate());
        Context noAssets = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                // The system resources' assets hold no map package, so the sync install has
                // nothing to fall back on.
                return Resources.getSystem().getAssets();
            }
        };
        DeepMap.installMapUpdateSync(noAssets, delegate());
        assertEquals("[failed Can't Download or Install map is null, failed Can't Download or Install map is null]", calls.toString());
    }

    @Test
    public void installMapUpdateDownloadsUnzipsInstallsAndStoresLatest() throws IOException {
        install(OLD);
        // The sync variant reports on the calling thread, so the calls are there when it returns.
        DeepMap.installMapUpdateSync(context, delegate());
        assertEquals("[start hall-2.zip, finish hall-2.zip]", calls.toString());
        DeepMap latest = DeepMap.getLatestDeepMap(context);
        assertEquals("hall-2.zip", latest.fileName);
        assertEquals(NEW, latest.updated);
        assertTrue(latest.isExist(context));
        // Two installed maps: the local hall and the downloaded hall-2.
        assertEquals(2, DeepMap.getInstalledMaps(context).size());

        calls.clear();
        // The async variant repeats the download and install and reports start and finish again.
        DeepMap.installMapUpdate(context, delegate());
        await(2);
        assertEquals("[start hall-2.zip, finish hall-2.zip]", calls.toString());
    }

    @Test
    public void installMapUpdateFailsWithoutFileOrServer() throws IOException {
        DeepMap annex = new MapDownloader(context, "sample", true).fetchAvailableMaps().get(1);
        DeepMap.installMapUpdate(context, annex, delegate());
        await(2);
        assertTrue(calls.toString(), calls.contains("start annex.zip"));
        assertTrue(calls.toString(), calls.toString().contains("failed Error while downloading and installing map: Unexpected code"));

        install(OLD);
        // With the server closed after install, the sync install gets past start and fails at
        // download; calls.get(0) is the start.
        server.close();
        calls.clear();
        DeepMap.installMapUpdateSync(context, delegate());
        assertTrue(calls.get(1), calls.get(1).startsWith("failed Error while downloading and installing map: "));
        // An explicit null map fails at once with the same message as having no map at all.
        DeepMap.installMapUpdateSync(context, null, delegate());
        assertEquals("failed Can't Download or Install map is null", calls.get(2));
    }

    @Test
    public void availableMapsByProjectAndUpdateCheck() throws IOException {
        MapDownloader downloader = new MapDownloader(context, "sample", true);
        List<DeepMap> maps = downloader.fetchAvailableMaps();
        assertEquals(2, maps.size());
        assertEquals("sample/live/annex.zip", maps.get(1).getRemotePath());
        // A listed map's sourcePath points to the map cache, where downloads go.
        assertEquals(DeepMap.getMapCachePath(context), maps.get(0).sourcePath);
        assertEquals(1, downloader.getAvailableMaps("annex").size());
        assertEquals(0, downloader.getAvailableMaps("garden").size());
        // A null project returns every listed map, while an unknown project returns none.
        assertEquals(2, downloader.getAvailableMaps(null).size());
        // With false as the last constructor argument, fetchAvailableMaps returns null instead of
        // a list.
        assertNull(new MapDownloader(context, "sample", false).fetchAvailableMaps());

        // A map with no project (a local map) takes any remote map as its update.
        assertEquals("sample/live/hall-2.zip", downloader.checkForUpdate(new DeepMap(context)).getRemotePath());
        DeepMap installed = install(OLD);
        server.close();
        // With the server unreachable, checkForUpdate returns the very map it was given.
        assertSame(installed, downloader.checkForUpdate(installed));
    }

    @Test
    public void projectsForCustomerLeaveOutNamelessAndBadDates() throws IOException {
        // In the live list, hall is kept, the entry without a name is dropped, and annex is
        // dropped for its unreadable date. Live projects come before testing ones.
        write(new File(served, "sample/customer_projects.json"), "{'projects_live':["
                + "{'name':'hall','last_updated':'" + NEW + "'},{'last_updated':'" + NEW + "'},"
                + "{'name':'annex','last_updated':'soon'}],"
                + "'projects_testing':[{'name':'garden','last_updated':'" + OLD + "'}]}");
        List<DeepMap.DeepMapProject> projects = MapDownloader.getProjectsForCustomer(context, "sample");
        assertEquals(2, projects.size());
        assertTrue(projects.get(0).toString().startsWith("sample hall live "));
        assertTrue(projects.get(1).toString().startsWith("sample garden testing "));
        // An unknown customer gives an empty list, not null.
        assertTrue(MapDownloader.getProjectsForCustomer(context, "nobody").isEmpty());
    }

    @Test
    public void deepMapFromZipInstallsAndReadsItsConfig() throws IOException {
        DeepMap map = install(OLD);
        // The remote path is built as customer/instance/current_map_file taken from map.json.
        assertEquals("sample/live/hall.zip", map.getRemotePath());
        assertTrue(new File(map.getInstalledPath(context), "map-config.json").exists());
        // getX returns 13.4, the second value of camera-target [52.5, 13.4, 0].
        assertEquals(13.4, map.getMapConfig(context).getCameraTarget().getX(), 1e-9);
        assertEquals(1, DeepMap.getInstalledMaps(context).size());
        // A map.json path inside the map cache resolves to the installed map; a path elsewhere
        // gives null.
        DeepMap used = DeepMap.getUsedMap(context, new File(DeepMap.getMapCachePath(context), "map.json").getPath());
        assertEquals(map, used);
        assertEquals(map.getRemotePath(), used.getRemotePath());
        assertNull(DeepMap.getUsedMap(context, "/nowhere/map.json"));

        // A path to a file that does not exist yields an empty customer name, not null.
        assertEquals("", new DeepMap(context, "/nowhere/DeepMap.zip").customerName);
        // A package whose names climb out of the maps folder is not installed.
        map.customerName = "../..";
        // The customer name becomes part of the install path, so "../.." would escape the maps
        // folder; installMap refuses and returns false.
        assertFalse(map.installMap(context));
    }

    @Test
    public void assetsMapUpdatedFromServerIsLoadedByMapView() throws IOException {
        assertEquals("sample/live/DeepMap.zip", DeepMap.getAssetsDeepMap(context).getRemotePath());
        // The served update: the sample package of the assets, newer, its camera farther.
        try (ZipInputStream in = new ZipInputStream(context.getAssets().open(DeepMap.DEFAULT_MAP_FILENAME));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(served, "sample/live/hall-2.zip")))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // ISO-8859-1 maps each byte to one char and back, so binary entries pass through
                // the String unchanged.
                String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                if (e.getName().endsWith("json")) {
                    // In the JSON entries, OLD becomes NEW, the file name becomes hall-2.zip, and
                    // camera-distance 90 becomes 120; $1 keeps the key and its spacing.
                    text = text.replace(OLD, NEW).replace("DeepMap.zip", "hall-2.zip").replaceAll("(camera-distance\": *)90", "$1120");
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // Nothing installed yet: the assets map is installed, then its update from the server.
        DeepMap.installMapUpdateSync(context, delegate());
        assertEquals("[start hall-2.zip, finish hall-2.zip]", calls.toString());

        // Multi-instance mode is turned on for this test only; the finally block restores it for
        // the rest of the tests.
        MapView.setUseMultiInstance(true);
        try {
            Activity activity = Robolectric.setupActivity(Activity.class);
            MapView mapView = new MapView(activity);
            activity.setContentView(mapView);
            mapView.loadAsync(ready -> calls.add("ready"));
            // Three calls: start, finish and the view's ready.
            await(3);
            // A distance of 120 shows the view loaded the server's update, not the assets package
            // at 90.
            assertEquals(120.0, mapView.getCamera().getDistance(), 0);
            assertEquals(NEW, DeepMap.getLatestDeepMap(context).updated);
        } finally {
            MapView.setUseMultiInstance(false);
        }
    }

    private DeepMap install(String updated) throws IOException {
        // The timestamp is part of the file name, so OLD and NEW installs write separate files.
        File zip = new File(folder.getRoot(), "hall-" + updated + ".zip");
        mapPackage(zip, "hall", "hall.zip", updated);
        // Building a DeepMap from the zip path installs it;
        // deepMapFromZipInstallsAndReadsItsConfig finds its files in the installed path
        // afterwards.
        DeepMap map = new DeepMap(context, zip.getPath());
        DeepMap.setLatestDeepMap(context, map);
        return map;
    }

    /**
     * Writes a minimal map package: map.json naming the project, file and timestamp, a resources
     * plist pointing at map-config.json, and that config with a camera target.
     */
    private static void mapPackage(File zip, String project, String file, String updated) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            entry(out, "map.json", "{'customer_name':'sample','instance':'live','project_name':'" + project
                    + "','current_map_file':'" + file + "','current_map_updated':'" + updated + "'}");
            entry(out, "map_resources.plist", "<plist><dict><key>mapconfig</key><string>map-config.json</string></dict></plist>");
            entry(out, "map-config.json", "{'camera-target':[52.5,13.4,0]}");
        }
    }

    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        // Single quotes become double quotes so that JSON can be written in Java strings without
        // escaping.
        out.write(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    private static void write(File file, String json) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private void result(boolean update, DeepMap map) {
        // A null map is recorded as the word null, as in "result false null".
        call("result " + update + " " + (map == null ? null : map.getRemotePath()));
    }

    private DeepMap.MapInstallDelegate delegate() {
        return new DeepMap.MapInstallDelegate() {
            public void onStart(DeepMap map) { call("start " + map.fileName); }
            public void onFinish(DeepMap map) { call("finish " + map.fileName); }
            public void onFailed(String error) { call("failed " + error); }
        };
    }

    /** Notes a delegate's call and the thread it came on. */
    private void call(String call) {
        threads.add(Thread.currentThread());
        calls.add(call);
    }

    /** Runs the main looper until the worker thread's calls have come. */
    private void await(int count) {
        // The ten-second cap lets a missing call fail the assertion instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            // idle runs the tasks queued on the main looper, where async results are posted; the 5
            // ms park gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        // Demands exactly count calls, so an extra callback also fails.
        assertEquals(calls.toString(), count, calls.size());
    }
}
