/*
 * Runs the app's start-up walk under Robolectric against a loopback StubServer and compares the
 * ordered record of screens, dialogs, presses and finished activities with the expected first-run
 * path. Before each test a fresh server starts on the built data folder and the interstitial
 * setting and the Loader flag are reset. walk() gathers what the walk reports into the lines field
 * and trims each line to its leading part.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;

import com.selbero.azimov.start.AppStart;
import com.selbero.azimov.stubs.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private StubServer server;
    /**
     * Filled by the walk through lines::add; JUnit makes a new test instance for each test method,
     * so it starts empty every time.
     */
    private final List<String> lines = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("target/stub-server")).start();
        AppSetup.set("interstitial_duration_seconds", "1");
        // The flag is static, so it is cleared before each test; otherwise an earlier test could
        // leave the Loader marked as already initialised.
        Loader.appInitialized = false;
    }

    @After
    public void stopServer() {
        // Stopping frees the loopback port, so the next test's server starts on its own free port.
        server.stop();
    }

    /** The screens and dialogs reached, each line cut to its first words. */
    private String walk() throws Exception {
        new AppStart.Walk(lines::add).run(AppStart.launcher(server), 60_000);
        // Keeps only the text before the first " | ", so "a | b" becomes "a" and a line without it
        // stays whole; joining with "\n" leaves no trailing newline, matching the String.join in
        // the test.
        return lines.stream().map(line -> line.split(" \\| ")[0]).collect(Collectors.joining("\n"));
    }

    @Test
    public void firstRunGoesFromTheTermsToTheFirstActivity() throws Exception {
        assertEquals(String.join("\n",
                "screen WebActivity: web page " + server.url() + "/terms.html",
                "  press Accept",
                "WebActivity finished",
                "screen Loader: Loading…",
                "dialog: Downloading the event's data",
                "dialog: Azimov works best with the latest Google Play services.",
                "  press Continue without",
                "screen Loader: video",
                "screen Loader: picture: Event picture",
                "screen LoaderIntroActivity: Welcome to Azimov Expo",
                "  press Done",
                "LoaderIntroActivity finished",
                "screen DualPanelActivity: Azimov",
                "Loader finished"), walk());
    }
}
