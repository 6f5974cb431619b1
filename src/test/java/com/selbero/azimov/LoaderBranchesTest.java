package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.selbero.azimov.model.EventPreferences;
import com.selbero.azimov.start.AppStart;
import com.selbero.azimov.stubs.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoaderBranchesTest {
    private StubServer server;
    private final List<String> lines = new ArrayList<>();
    private final AppStart.Walk walk = new AppStart.Walk(lines::add);
    private Intent launcher;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("stubs/server")).start();
        launcher = AppStart.launcher(server);
        AppSetup.set("interstitial_duration_seconds", "1");
        Loader.appInitialized = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Asserts that the walk printed lines starting with these, in this order. */
    private void assertPath(String... expected) {
        int at = 0;
        for (String line : lines) {
            if (at < expected.length && line.startsWith(expected[at])) {
                at++;
            }
        }
        assertEquals(String.join("\n", lines), expected.length, at);
    }

    @Test
    public void newerVersionOffersTheStoreAndUpgradeFinishes() throws Exception {
        server.put("/version.json", "{\"version\": 2, \"title\": \"Version 2\", \"description\": \"Faster\"}");
        walk.press = Arrays.asList("Upgrade", "Accept");
        walk.run(launcher, 30_000);
        assertPath("dialog: Version 2 | Faster", "  press Upgrade",
                "intent android.intent.action.VIEW market://details?id=com.selbero.azimov", "Loader finished");
    }

    @Test
    public void failedDownloadOffersQuit() throws Exception {
        server.put("/db/event.sql", null);
        walk.run(launcher, 30_000);
        assertPath("dialog: Unable to download the event's data. | [Quit] | [Try again]", "  press Quit",
                "Loader finished");
    }

    @Test
    public void wrongPasswordOffersTryAgainAndTheRightOneIsRemembered() throws Exception {
        AppSetup.set("app_password", "secret");
        walk.typed.addAll(Arrays.asList("guess", "secret"));
        walk.press = Arrays.asList("Continue without", "OK", "Accept", "Try again", "Done");
        walk.run(launcher, 30_000);
        assertPath("  type guess", "dialog: The password is not right.", "  press Try again", "  type secret",
                "screen Loader: video", "screen DualPanelActivity");
        assertTrue(EventPreferences.getInstance().getBoolean("app_password_accepted", false));
    }

    @Test
    public void securityUpdateDialogGoesOnToThePlayServicesCheckOnce() throws Exception {
        walk.run(launcher, 30_000);
        lines.clear();
        Loader.appInitialized = false;
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class).create().start();
        loader.get().onSecurityUpdateRequired();
        walk.run(loader, 30_000);
        assertEquals(String.join("\n", lines), Arrays.asList(
                "dialog: Your device needs a security update to connect safely. | [OK]", "  press OK",
                "dialog: Azimov works best with the latest Google Play services. | [Continue without] | [Upgrade]",
                "  press Continue without", "screen DualPanelActivity: Azimov | Azimov", "Loader finished"), lines);
    }

    @Test
    public void passwordlessLinkSignsInAndOpensTheFirstScreen() throws Exception {
        launcher.setData(Uri.parse("azimov://open/passwordless?token=" + server.issueToken()));
        walk.run(launcher, 30_000);
        assertPath("toast: You are now signed in.", "screen DualPanelActivity: /first-screen");
    }
}
