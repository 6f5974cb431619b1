/*
 * Drives UpdateService under Robolectric against a local map server that serves a temporary folder
 * holding one zip archive. handle builds the intent, adds the archive URL extra only when one is
 * given, and runs the service's handling on the test thread, so results can be asserted right
 * after. A served archive ends up unzipped in the map cache with no notification. A missing
 * archive posts a "Download Error" notification with id 1, and an intent without a URL does
 * nothing.
 */
package com.prisaza.dm.android.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.prisaza.dm.android.stubs.MapServer;
import com.prisaza.dm.android.utils.DeepMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow exposes the notifications the service posted, by count and by id.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    private MapServer server;

    @Before
    public void setUp() throws IOException {
        // The archive's path under the folder root is also its path on the server,
        // archives/city.zip.
        File archive = new File(folder.getRoot(), "archives/city.zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // The entry sits inside a city folder, so unzipping has to create that subfolder in
            // the cache.
            out.putNextEntry(new ZipEntry("city/map.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        server = new MapServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Closed after every test; setUp starts a new server for the next one.
        server.close();
    }

    @Test
    public void archiveUrlIsDownloadedAndUnzippedIntoTheMapCache() throws IOException {
        handle(server.url() + "archives/city.zip");
        // Entries land relative to the map cache root and keep their folder.
        File unzipped = new File(DeepMap.getMapCachePath(context), "city/map.json");
        assertEquals("{}", new String(Files.readAllBytes(unzipped.toPath()), StandardCharsets.UTF_8));
        assertEquals(0, notifications.size());
    }

    @Test
    public void failedDownloadPostsDownloadError() {
        // town.zip was never written, so the download fails.
        handle(server.url() + "archives/town.zip");
        Notification notification = notifications.getNotification(1);
        assertEquals("Download Error", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.stat_sys_warning, notification.getSmallIcon().getResId());
    }

    @Test
    public void noUrlDoesNothing() {
        handle(null);
        assertEquals(0, notifications.size());
    }

    private void handle(String url) {
        Intent intent = new Intent(context, UpdateService.class);
        if (url != null) {
            intent.putExtra(UpdateService.ARCHIVE_URL, url);
        }
        // create followed by handleIntent runs the service's onHandleIntent synchronously, with no
        // worker thread.
        Robolectric.buildIntentService(UpdateService.class, intent).create().handleIntent();
    }
}
