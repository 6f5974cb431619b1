/*
 * Runs the real start-up under Robolectric and turns it into a printed trace. launcher points
 * AppSetup at a stub server and registers the interstitial video with the media shadow. Walk then
 * polls in rounds. Each round idles the main looper by 100 ms and prints new toasts. It then
 * handles dialogs first, then activities started by the current one, then the activity finishing,
 * and last prints and presses on a screen whose text changed. Child activities go through the same
 * loop recursively, with the parent paused and stopped around them.
 */
package com.selbero.azimov.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.stubs.StubServer;

import core.app.config.InterstitialConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The event app's start command: boots the app as Android does (the Application from the
 * manifest, then the launcher Activity) against the stub server (target/stub-server), runs the main
 * looper until the start-up flow ends, and prints each screen, dialog and toast reached with its
 * visible text. A user is played: dialogs get their first button of PRESS that they show, other
 * screens their first button. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** The buttons the played user presses, best first. */
    static final List<String> PRESS = Arrays.asList("Continue without", "Later", "OK", "Accept", "Next", "Done",
            "Quit", "Close");

    @Test
    public void start() throws Exception {
        // start returns the server, so the finally block stops it even when the walk throws.
        StubServer server = new StubServer(new File("target/stub-server")).start();
        try {
            // Allows 120 s of real time for the whole start-up.
            new Walk(System.out::println).run(launcher(server), 120_000);
        } finally {
            server.stop();
        }
    }

    /** Points the app at the server and gives the video a length; @return the launcher intent. */
    public static Intent launcher(StubServer server) {
        Application app = RuntimeEnvironment.getApplication();
        // Set after Robolectric has created the Application but before the launcher activity
        // starts. The config classes read AppSetup on every call, so their later reads see this
        // server.
        AppSetup.set("server_url", server.url());
        // ShadowMediaPlayer plays only sources registered with a MediaInfo. This one lasts 2000 ms
        // and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(InterstitialConfig.getVideoUrl())),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Resolves the manifest's launcher activity, as a home screen would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Plays the app from an activity on: its started activities, dialogs and toasts. */
    public static class Walk {
        /**
         * Receives every printed line, for example System.out::println.
         */
        final Consumer<String> out;
        final List<String> screens = new ArrayList<>();
        /**
         * Keyed by instance identity, remembering the text last printed for each dialog.
         */
        final Map<Dialog, String> dialogs = new IdentityHashMap<>();
        /**
         * How many toasts have been printed so far, compared against ShadowToast's running total.
         */
        int toasts;
        /** The buttons pressed, best first, and the texts typed into empty fields, in order. */
        public List<String> press = PRESS;
        /**
         * Taken from the front, one entry for each empty field met.
         */
        public final List<String> typed = new ArrayList<>();
        /** How long a child activity that the user leaves alone (no button to press) is watched. */
        public long childMillis = 30_000;

        public Walk(Consumer<String> out) {
            this.out = out;
        }

        void print(String line) {
            // Every printed line is also kept in screens, so callers can inspect the trace
            // afterwards.
            screens.add(line);
            out.accept(line);
        }

        ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, as a real launch does.
            return Robolectric.buildActivity(type, intent).setup();
        }

        /** Runs the activity's flow until it finishes or timeoutMillis (real time) pass. */
        public void run(ActivityController<? extends Activity> controller, long timeoutMillis) throws Exception {
            Activity activity = controller.get();
            long end = System.currentTimeMillis() + timeoutMillis;
            // The text of the last screen printed. A screen is printed and pressed only when its
            // text changes.
            String shown = "";
            while (System.currentTimeMillis() < end) {
                // Advances the looper clock by 100 ms so that delayed posts, such as the
                // interstitial's timer, fire. The sleep lets real threads, such as the stub
                // server, answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                toasts();
                // Dialogs cover the activity, so they go first and the rest of the round is
                // skipped while one shows.
                if (dialogs()) {
                    continue;
                }
                // Robolectric records plain startActivity calls here too, with a negative request
                // code.
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                if (started != null) {
                    child(controller, started);
                    continue;
                }
                // Checked after started activities, so an activity that starts the next one and
                // then finishes hands over before this walk ends.
                if (activity.isFinishing()) {
                    print(name(activity) + " finished");
                    controller.destroy();
                    return;
                }
                String text = text(activity.getWindow().getDecorView());
                if (!text.equals(shown)) {
                    shown = text;
                    print("screen " + name(activity) + ": " + text);
                    // Pressing only once per change avoids clicking the same button on every
                    // round.
                    press(activity.getWindow().getDecorView(), false);
                }
            }
            print("timed out in " + name(activity));
            controller.destroy();
        }

        public void run(Intent intent, long timeoutMillis) throws Exception {
            run(launch(intent), timeoutMillis);
        }

        /** Starts a child activity over the parent as Android does, and returns its result. */
        private void child(ActivityController<? extends Activity> parent, ShadowActivity.IntentForResult started)
                throws Exception {
            Intent intent = started.intent;
            // Implicit intents, such as a browser link, are printed but not launched.
            if (intent.getComponent() == null) {
                print("intent " + intent.getAction() + " " + intent.getData());
                return;
            }
            // Follows the platform's order: the parent is paused, the child is created and
            // resumed, then the parent's state is saved and it is stopped.
            parent.pause();
            ActivityController<? extends Activity> child = launch(intent);
            parent.saveInstanceState(new Bundle()).stop();
            // When the parent finished while starting the child, the child is only printed. The
            // next round then sees the parent finishing and ends the walk.
            if (parent.get().isFinishing()) {
                print("screen " + name(child.get()) + ": " + text(child.get().getWindow().getDecorView()));
                return;
            }
            // The child gets childMillis. Once it finishes or times out, the parent starts again.
            run(child, childMillis);
            parent.start();
            // Only startActivityForResult calls, which have a request code of 0 or more, receive
            // the child's result code and data.
            if (started.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(child.get());
                shadowOf(parent.get()).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            parent.resume();
        }

        /** Prints newly shown dialogs and presses a button of the top one. @return true if one is showing */
        private boolean dialogs() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (Dialog dialog : shown) {
                // Takes showing dialogs and dialogs never seen before. Known dialogs that were
                // dismissed are left alone.
                if (dialog.isShowing() || !dialogs.containsKey(dialog)) {
                    String text = text(dialog.getWindow().getDecorView());
                    // Reprints a dialog only when its text changed, for example a progress dialog
                    // whose message updates.
                    if (!text.equals(dialogs.get(dialog))) {
                        dialogs.put(dialog, text);
                        print("dialog: " + text);
                    }
                }
            }
            // Takes the last shown dialog that is still showing as the top one.
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing()) {
                    // Returns true even when no listed button matched, so the loop waits rather
                    // than acting on the screen underneath.
                    return press(shown.get(i).getWindow().getDecorView(), true) || true;
                }
            }
            return false;
        }

        private void toasts() {
            // Only the latest toast's text is printed, so two toasts in one round give a single
            // line.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                print("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        private boolean press(View root, boolean dialog) {
            List<TextView> views = new ArrayList<>();
            collect(root, views);
            List<Button> buttons = new ArrayList<>();
            for (TextView view : views) {
                if (view instanceof Button) {
                    buttons.add((Button) view);
                } else if (view instanceof EditText && view.length() == 0 && !typed.isEmpty()) {
                    print("  type " + typed.get(0));
                    view.setText(typed.remove(0));
                }
            }
            // The outer loop over labels makes press's order the priority, not the order on
            // screen. Matching ignores case, so "ok" matches "OK".
            for (String label : press) {
                for (Button button : buttons) {
                    if (button.getText().toString().equalsIgnoreCase(label)) {
                        print("  press " + label);
                        button.performClick();
                        return true;
                    }
                }
            }
            return false;
        }

        private static void collect(View view, List<TextView> views) {
            // Invisible or gone subtrees are skipped, buttons included.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Buttons and edit fields are treated as leaves, and both are TextViews, which the
            // cast relies on.
            if (view instanceof Button || view instanceof EditText) {
                views.add((TextView) view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), views);
                }
            }
        }

        static String text(View view) {
            List<String> texts = new ArrayList<>();
            texts(view, texts);
            // Texts come in tree order, for example "Welcome | [Next]" for a label above a Next
            // button.
            return String.join(" | ", texts);
        }

        private static void texts(View view, List<String> texts) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Button is checked before TextView because a Button is a TextView. An empty plain
            // TextView matches nothing below and is skipped.
            if (view instanceof Button) {
                texts.add("[" + ((Button) view).getText() + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof WebView) {
                // Shows the URL the WebView shadow last loaded, since the page itself is not
                // rendered.
                texts.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
            } else if (view instanceof ImageView && view.getContentDescription() != null) {
                texts.add("picture: " + view.getContentDescription());
            } else if (view instanceof android.view.SurfaceView) {
                // A SurfaceView, such as a video player's, has no text to print.
                texts.add("video");
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }

        private static String name(Activity activity) {
            return activity.getClass().getSimpleName();
        }
    }
}
