/*
 * Drives the Loader start-up flow under Robolectric against a local StubServer, branch by branch:
 * newer version, failed download, password and username checks, security update, passwordless and
 * token links, stored database, multi-event picker, session resolve, interstitials, intro results
 * and refresh requests. AppStart.Walk runs the flow, presses the listed buttons, types queued text
 * and records each dialog, toast, screen and intent as a line in lines, which assertPath and
 * assertNone then match by prefix. Preferences, database cache and server state carry over between
 * walks inside a test, so later walks see what earlier ones stored. Tests that need exact timing
 * build Loader directly and wait for dialogs with dialog().
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.RemoteInput;

import com.pritelor.screen.intro.LoaderIntroActivity;
import com.selbero.azimov.model.AppRegistry;
import com.selbero.azimov.model.CachedFileMap;
import com.selbero.azimov.model.DatabaseCache;
import com.selbero.azimov.model.DatabaseManager;
import com.selbero.azimov.model.EventPreferences;
import com.selbero.azimov.model.GlobalPreferences;
import com.selbero.azimov.multievent.EventPickerActivity;
import com.selbero.azimov.services.TaskExecutors;
import com.selbero.azimov.start.AppStart;
import com.selbero.azimov.stubs.StubServer;
import com.selbero.azimov.util.Logger;

import core.app.framework.services.Core;
import core.app.routing.DeepLinkRouter;
import core.app.routing.result.RouteResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoaderBranchesTest {
    /**
     * Serves files under target/stub-server. Tests replace or remove a path with put, where null
     * removes it, and bring the file back with restore.
     */
    private StubServer server;
    private final List<String> lines = new ArrayList<>();
    /**
     * The walk appends every event it sees to lines, and tests set its press, typed and
     * childMillis fields before running it.
     */
    private final AppStart.Walk walk = new AppStart.Walk(lines::add);
    private Intent launcher;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("target/stub-server")).start();
        launcher = AppStart.launcher(server);
        // A one-second interstitial keeps the video or picture screen from holding up each walk.
        AppSetup.set("interstitial_duration_seconds", "1");
        // Static flag that would otherwise carry over from an earlier walk and skip initialisation
        // branches.
        Loader.appInitialized = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Asserts that the walk printed lines starting with these, in this order. */
    private void assertPath(String... expected) {
        // at counts the expected prefixes matched so far, and lines that match nothing are
        // skipped, so gaps are allowed but order is not. With lines a, x, b, the expectation a, b
        // reaches 2 and passes, while b, a stops at 1 and fails. The failure message prints the
        // whole log.
        int at = 0;
        for (String line : lines) {
            if (at < expected.length && line.startsWith(expected[at])) {
                at++;
            }
        }
        assertEquals(String.join("\n", lines), expected.length, at);
    }

    /** Asserts that no line printed starts with one of these. */
    private void assertNone(String... prefixes) {
        for (String line : lines) {
            for (String prefix : prefixes) {
                // Every line is tested against every prefix, so one stray line fails the test.
                assertFalse(String.join("\n", lines), line.startsWith(prefix));
            }
        }
    }

    /** Walks the Loader again from intent, the app not yet initialised. */
    private void again(Intent intent, long timeoutMillis) throws Exception {
        // Only the log is cleared: stored database, preferences and server changes stay, which is
        // what the second walks rely on.
        lines.clear();
        Loader.appInitialized = false;
        walk.run(intent, timeoutMillis);
    }

    /** Runs the main looper until a dialog other than last shows a message with text. */
    private static AlertDialog dialog(String text, Dialog last) throws InterruptedException {
        // Up to 500 rounds of 100 ms looper time plus 20 ms real sleep, so background threads can
        // post their dialogs. Passing the dismissed dialog as last makes the wait skip it and find
        // a new one with the same message.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            if (message != null && dialog != last && dialog.isShowing() && message.getText().toString().contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + text);
    }

    @Test
    public void newerVersionOffersTheStoreAndUpgradeFinishes() throws Exception {
        // A served version of 2 makes the Loader offer an update, and pressing Upgrade is expected
        // to open the store page and end the Loader.
        server.put("/version.json", "{\"version\": 2, \"title\": \"Version 2\", \"description\": \"Faster\"}");
        walk.press = Arrays.asList("Upgrade", "Accept");
        walk.run(launcher, 30_000);
        assertPath("dialog: Version 2 | Faster", "  press Upgrade",
                "intent android.intent.action.VIEW market://details?id=com.selbero.azimov", "Loader finished");
    }

    @Test
    public void failedDownloadOffersQuit() throws Exception {
        // With the event database removed from the server, the download fails and Quit ends the
        // Loader.
        server.put("/db/event", null);
        walk.run(launcher, 30_000);
        assertPath("dialog: Unable to download the event's data. | [Quit] | [Try again]", "  press Quit",
                "Loader finished");
    }

    @Test
    public void wrongPasswordOffersTryAgainAndTheRightOneIsRemembered() throws Exception {
        AppSetup.set("app_password", "secret");
        // The first typed text fails the check, and the second is entered after Try again.
        walk.typed.addAll(Arrays.asList("guess", "secret"));
        walk.press = Arrays.asList("Continue without", "OK", "Accept", "Try again", "Done");
        walk.run(launcher, 30_000);
        assertPath("  type guess", "dialog: The password is not right.", "  press Try again", "  type secret",
                "screen Loader: video", "screen DualPanelActivity");
        // Once the right password is accepted, it is recorded in EventPreferences as
        // app_password_accepted.
        assertTrue(EventPreferences.getInstance().getBoolean("app_password_accepted", false));
    }

    @Test
    public void securityUpdateDialogReopensTheDatabaseThenGoesOnOnce() throws Exception {
        // The first walk stores the database. A new Loader is then created and started but not
        // resumed, so onSecurityUpdateRequired fires before the walk takes it over.
        walk.run(launcher, 30_000);
        lines.clear();
        Loader.appInitialized = false;
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class).create().start();
        loader.get().onSecurityUpdateRequired();
        walk.run(loader, 30_000);
        // After the dialog the database is opened again and the provider checked again, then the
        // flow goes on to the Play services check once. Whether the walk sees the loading screen in
        // between depends on timing, so it is left out.
        lines.removeIf(line -> line.startsWith("screen Loader: Loading"));
        assertEquals(String.join("\n", lines), Arrays.asList(
                "dialog: Your device needs a security update to connect safely. | [OK]", "  press OK",
                "dialog: Azimov works best with the latest Google Play services. | [Continue without] | [Upgrade]",
                "  press Continue without", "screen DualPanelActivity: Azimov | Azimov", "Loader finished"), lines);
    }

    @Test
    public void passwordlessLinkSignsInAndOpensTheFirstScreen() throws Exception {
        // The token comes from the stub, so the passwordless link signs in and the session opens
        // its first screen.
        launcher.setData(Uri.parse("azimov://open/passwordless?token=" + server.issueToken()));
        walk.run(launcher, 30_000);
        assertPath("toast: You are now signed in.", "screen DualPanelActivity: /first-screen");
    }

    @Test
    public void updateCheckGoesOnAfterLaterOrAToastOrABadAnswerAndIsSkippedWithoutAUrl() throws Exception {
        server.put("/version.json", "{\"version\": 2, \"title\": \"Version 2\", \"description\": \"Faster\"}");
        // With no press list, the walk is expected to pick Later, after which the download still
        // runs.
        walk.run(launcher, 60_000);
        assertPath("dialog: Version 2 | Faster", "  press Later", "dialog: Downloading", "screen DualPanelActivity");
        // In console mode the update appears as a toast, with title and description joined by an
        // en dash, instead of a dialog.
        AppSetup.set("console_mode", "true");
        again(launcher, 30_000);
        assertPath("toast: Version 2 \u2013 Faster", "screen DualPanelActivity");
        assertNone("dialog: Version 2");
        AppSetup.set("console_mode", "false");
        // Each row is a setting key, its value, and a new body for version.json or null to keep
        // the current one. An empty update_url skips the check, and an answer with no description
        // is expected to show nothing.
        String[][] skipped = { { "update_url", "", null },
                { "update_url", "/version.json", "{\"version\": 2, \"title\": \"Version 2\"}" } };
        for (String[] step : skipped) {
            AppSetup.set(step[0], step[1]);
            if (step[2] != null) {
                server.put("/version.json", step[2]);
            }
            again(launcher, 30_000);
            assertPath("screen DualPanelActivity");
            assertNone("dialog: Version 2", "toast: Version 2");
        }
    }

    @Test
    public void storedDatabaseOpensWithoutDownloadAndNoConnectionAsksForOne() throws Exception {
        walk.run(launcher, 60_000);
        // The second walk finds the stored database and opens it without the Downloading dialog.
        again(launcher, 30_000);
        assertPath("screen DualPanelActivity");
        assertNone("dialog: Downloading");
        DatabaseCache.clear();
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the shadow connectivity manager report no connection, so the
        // cleared database cannot be downloaded again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        again(launcher, 30_000);
        assertPath("dialog: An internet connection is required to download the event's schedule. | [Quit] | [Try again]",
                "  press Quit", "Loader finished");
    }

    @Test
    public void databaseClosedBeforeItsInitTaskRunsIsStillReadByIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File stored = app.getDatabasePath("event");
        stored.getParentFile().mkdirs();
        // Copying the served database into the app's database path lets open() find it without a
        // download.
        Files.copy(Paths.get("target/stub-server/db/event"), stored.toPath());
        // The background thread waits until the database is opened and closed again.
        CountDownLatch closed = new CountDownLatch(1);
        // The background executor is expected to run tasks one at a time in order. This task
        // blocks it, so the init task queued by open() waits until the database has been cleared.
        TaskExecutors.background().execute(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        assertTrue(DatabaseManager.open(app));
        DatabaseCache.clear();
        closed.countDown();
        CountDownLatch ran = new CountDownLatch(1);
        // Queued last, this task runs only after the delayed init task has finished.
        TaskExecutors.background().execute(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The expected entry is the served path and the local file joined by a newline, showing
        // the init task still read the cleared database.
        assertEquals("/interstitial.png\n" + new File(new File(app.getFilesDir(), "theme"), "interstitial").getPath(),
                CachedFileMap.getInstance().getAll().get("interstitial"));
    }

    @Test
    public void databaseErrorTriesAgainOrInAMultiEventAppGoesHome() throws Exception {
        // Terms are turned off so no terms step runs between the dialogs this test clicks by hand.
        AppSetup.set("terms_enabled", "false");
        server.put("/db/event", null);
        ActivityController<Loader> single = Robolectric.buildActivity(Loader.class, launcher).setup();
        AlertDialog failed = dialog("Unable to download the event's data.", null);
        // The file is restored before Try again, so the retry succeeds and moves on to the Play
        // services dialog.
        server.restore("/db/event");
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("works best with the latest Google Play services", failed);
        single.destroy();
        // Multi-event mode with the database cleared and removed from the server makes the
        // download fail again.
        AppSetup.set("multi_event", "true");
        DatabaseCache.setCurrentDatabaseName("event");
        DatabaseCache.clear();
        server.put("/db/event", null);
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class, launcher).setup();
        failed = dialog("Unable to download the event's data.", null);
        // The negative button brings up the same message again, and that dialog's positive button
        // is expected to send the app to the event picker.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog("Unable to download the event's data.", failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EventPickerActivity.class.getName(),
                shadowOf(loader.get()).getNextStartedActivity().getComponent().getClassName());
        loader.destroy();
    }

    @Test
    public void multiEventWithoutSessionOpensThePickerAndThePickedEventLoads() throws Exception {
        AppSetup.set("multi_event", "true");
        AppSetup.set("login_allowed", "false");
        walk.run(launcher, 30_000);
        assertPath("screen EventPickerActivity", "Loader finished");
        ActivityController<EventPickerActivity> picker = Robolectric.buildActivity(EventPickerActivity.class).setup();
        // The picker's list is taken as the first child of the content view and fills in the
        // background, so the loop idles until it has items, for about 4 s at most.
        ListView list = (ListView) picker.get().<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        for (int i = 0; i < 200 && list.getCount() == 0; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Picking the first row makes the picker start the Loader for a result, and that intent is
        // then walked with login allowed.
        list.performItemClick(null, 0, 0);
        AppSetup.set("login_allowed", "true");
        again(shadowOf(picker.get()).getNextStartedActivityForResult().intent, 60_000);
        assertPath("dialog: Downloading", "screen DualPanelActivity");
        // The picked event's database becomes the current one.
        assertEquals("event", DatabaseCache.getCurrentDatabaseName());
    }

    @Test
    public void multiEventFirstLaunchWithLoginAllowedFailsTheDownloadAndOkOpensThePicker() throws Exception {
        AppSetup.set("multi_event", "true");
        AppSetup.set("login_allowed", "true");
        walk.childMillis = 2_000;
        walk.run(launcher, 30_000);
        assertPath("dialog: Unable to download the event's data.", "  press OK", "screen EventPickerActivity");
    }

    @Test
    public void resolvedSessionRefusedOrUnreachable() throws Exception {
        // With the resolve endpoint removed, the Loader shows a session error and finishes.
        server.put("/session/resolve", null);
        walk.run(launcher, 10_000);
        assertPath("toast: Your session could not be started.", "Loader finished");
        // A server started and stopped at once gives a URL with nothing listening. The walk then
        // ends with no toast, unlike a refused answer.
        StubServer gone = new StubServer(new File("target/stub-server")).start();
        gone.stop();
        AppSetup.set("resolve_url", gone.url() + "/session/resolve");
        again(launcher, 30_000);
        assertPath("Loader finished");
        assertNone("toast");
        // multi event: a refused resolve or link opens the picker
        AppSetup.set("resolve_url", "/session/resolve");
        AppSetup.set("multi_event", "true");
        walk.childMillis = 2_000;
        for (Intent intent : Arrays.asList(launcher, new Intent(launcher).putExtra("navigation",
                Uri.parse("azimov://open/alerts?token=refused")))) {
            // Set before every run, because each refused run is expected to clear currentDbName.
            DatabaseCache.setCurrentDatabaseName("event");
            again(intent, 8_000);
            assertPath("screen EventPickerActivity: event");
            assertNull(EventPreferences.getInstance().getString("currentDbName", null));
        }
    }

    @Test
    public void linksWithAReplyATokenOrFailingToRoute() throws Exception {
        Intent reply = new Intent(launcher).putExtra("navigation", Uri.parse("azimov://open/messages/5"));
        Bundle answer = new Bundle();
        answer.putCharSequence("extra_voice_reply", "See you");
        // The RemoteInput result is expected to be added to the link as a reply query, with the
        // space encoded as %20.
        RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("extra_voice_reply").build() },
                reply, answer);
        walk.run(reply, 60_000);
        assertPath("screen DualPanelActivity: azimov://open/messages/5?reply=See%20you");
        // Removing the stored session forces the link's own token to be used.
        GlobalPreferences.getInstance().remove("session_token");
        again(new Intent(launcher).putExtra("navigation", Uri.parse("azimov://open/alerts?token=" + server.issueToken())), 30_000);
        assertPath("screen DualPanelActivity: Azimov");
        assertNone("toast");
        GlobalPreferences.getInstance().remove("session_token");
        again(new Intent(launcher).putExtra("navigation", Uri.parse("azimov://open/alerts?token=refused")), 30_000);
        assertPath("toast: Something went wrong. Please try again.", "screen DualPanelActivity: Azimov");
        // the same refused link as the intent's data is authorised once, then the load goes on
        GlobalPreferences.getInstance().remove("session_token");
        again(new Intent(launcher).setData(Uri.parse("azimov://open/alerts?token=refused")), 30_000);
        assertPath("toast: Something went wrong. Please try again.", "screen DualPanelActivity: Azimov");
        // The refused link in the intent data gets exactly one toast, so it is authorised once and
        // not retried.
        assertEquals(String.join("\n", lines), 1, lines.stream().filter(line -> line.startsWith("toast")).count());
        again(new Intent(launcher).setData(Uri.parse("azimov://open/event/later")), 30_000);
        assertPath("toast: This event is coming soon.", "screen DualPanelActivity: Azimov");
        // A body that is not a session makes the passwordless link fail with a cannot-open toast.
        server.put("/authorize", "not a session");
        again(new Intent(launcher).setData(Uri.parse("azimov://open/passwordless?token=x")), 30_000);
        assertPath("toast: This link cannot be opened.", "screen DualPanelActivity: Azimov");
    }

    @Test
    public void linkRoutedOnceTheLoaderIsLeftIsCancelled() throws Exception {
        AppSetup.set("terms_enabled", "false");
        CountDownLatch left = new CountDownLatch(1);
        CountDownLatch routed = new CountDownLatch(1);
        // This router blocks until the Loader has been finished and only then routes. The asserts
        // check that the late result changes nothing: the intent data is unchanged and no toast
        // appears, though this link gives one elsewhere.
        Core.getInstance().register(DeepLinkRouter.class, new DeepLinkRouter() {
            @Override
            public void route(String link, Map<String, Object> context, Function1<RouteResponse, Unit> callback) {
                try {
                    left.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                super.route(link, context, callback);
                routed.countDown();
            }
        });
        Intent link = new Intent(launcher).setData(Uri.parse("azimov://open/event/later"));
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class, link).setup();
        shadowOf(Looper.getMainLooper()).idle();
        loader.get().finish();
        left.countDown();
        assertTrue(routed.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link.getData(), loader.get().getIntent().getData());
        assertEquals(0, ShadowToast.shownToastCount());
        loader.destroy();
    }

    @Test
    public void relaunchGoesToThePasswordUsesTheNewIntentAndShowsInterstitialsWhenDue() throws Exception {
        walk.run(launcher, 60_000);
        // The first walk records that the video played and when an interstitial was last shown.
        assertTrue(GlobalPreferences.getInstance().getBoolean("com.selbero.azimov.Loader.PREF_VIDEO_PLAYED", false));
        assertTrue(GlobalPreferences.getInstance().getLong("PREF_interstitial_last_shown", 0) > 0);
        NotificationManager notifications =
                (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is posted so the check below can show that a launch carrying that id
        // cancels it.
        notifications.notify(7, new Notification());
        AppSetup.set("app_password", "secret");
        walk.typed.add("secret");
        lines.clear();
        // Debug logging is on before the launch whose analytics line is read from ShadowLog below.
        Logger.setDebug(true);
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class, launcher).setup();
        // The new intent's link and notification id are expected to replace the launch intent's.
        loader.newIntent(new Intent(launcher).putExtra("com.selbero.azimov.constants.NOTIFICATION_ID", 7)
                .putExtra("navigation", Uri.parse("azimov://open/alerts?message_id=m1&network_id=n1")));
        walk.run(loader, 30_000);
        assertPath("  type secret", "screen DualPanelActivity: azimov://open/alerts?message_id=m1&network_id=n1");
        // On this relaunch, neither the Play services dialog nor an interstitial is expected.
        assertNone("dialog: Azimov works best", "screen Loader: video", "screen Loader: picture");
        assertNull(shadowOf(notifications).getNotification(7));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith(
                "Beacons / Click Throughs / ID:m1 Act:n1")));
        // A last-shown time of 0 makes an interstitial due again, and with the remote image off
        // the picture shows instead of the video.
        GlobalPreferences.getInstance().putLong("PREF_interstitial_last_shown", 0);
        AppSetup.set("interstitial_remote_image", "false");
        again(launcher, 30_000);
        assertPath("screen Loader: picture", "screen DualPanelActivity");
        assertNone("screen Loader: video");
    }

    @Test
    public void introAnsweredOtherwiseShowsAgainAnd300Finishes() throws Exception {
        walk.run(launcher, 60_000);
        EventPreferences.getInstance().remove("modal_seen_1");
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class, launcher).create().start();
        // With modal_seen_1 removed, result code 0 for request 213 starts the intro again, and
        // result 300 finishes the Loader.
        loader.get().onActivityResult(213, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoaderIntroActivity.class.getName(),
                shadowOf(loader.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        loader.get().onActivityResult(213, 300, null);
        assertTrue(loader.get().isFinishing());
        loader.destroy();
    }

    @Test
    public void refreshRequestClearsTheCachedData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds what a refresh request is expected to clear: the copied-files flag, a cached file
        // entry, another database name, a feed token keyed by the app's instance id, and a cached
        // feed folder.
        EventPreferences.getInstance().putBoolean("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED", true);
        CachedFileMap.getInstance().put("logo.png", "/theme/logo.png", new File(app.getFilesDir(), "logo.png"));
        DatabaseCache.setCurrentDatabaseName("other");
        String appId = AppRegistry.get(app.getString(R.string.cid)).getInstanceId();
        app.getSharedPreferences("feed_tokens", Context.MODE_PRIVATE).edit().putString(appId, "token").commit();
        File feed = new File(app.getCacheDir(), "feed");
        assertTrue(new File(feed, "page1").mkdirs());
        EventPreferences.getInstance().putBoolean("refresh_requested", true);
        // Only creating and destroying the Loader is needed for the refresh to run.
        Robolectric.buildActivity(Loader.class, launcher).create().destroy();
        assertFalse(EventPreferences.getInstance().getBoolean("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED", false));
        assertTrue(CachedFileMap.getInstance().getAll().isEmpty());
        assertEquals("event", DatabaseCache.getCurrentDatabaseName());
        assertFalse(app.getSharedPreferences("feed_tokens", Context.MODE_PRIVATE).contains(appId));
        assertFalse(feed.exists());
    }

    @Test
    public void usernameFieldShowsAndAWrongLoginCloses() throws Exception {
        AppSetup.set("app_username", "ann");
        AppSetup.set("app_password", "secret");
        // A wrong username with the right password gets the combined error, and Close ends the
        // Loader.
        walk.typed.addAll(Arrays.asList("bob", "secret"));
        walk.run(launcher, 60_000);
        assertPath("  type bob", "  type secret", "  press OK", "dialog: The username or password is not right.",
                "  press Close", "Loader finished");
    }
}
