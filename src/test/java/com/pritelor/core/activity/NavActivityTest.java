/*
 * Starts NavActivity under Robolectric with a navigation Uri extra and checks the fragment the
 * link routes into frame_content, the action bar title, the tool bar's colour and visibility, the
 * debug text, the error for a link with no route, the state kept across recreation, and back
 * handling. Every launch goes through start(), which idles the main looper so posted fragment
 * transactions have run before anything is asserted. The @Before registers media info for the
 * interstitial video URL so the shadow media player can prepare it when VideoFragment plays.
 */
package com.pritelor.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.selbero.azimov.R;
import com.selbero.azimov.fragment.BackHandler;
import com.selbero.azimov.fragments.VideoFragment;

import core.app.config.InterstitialConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NavActivityTest {
    /**
     * A link that routes to VideoFragment; the tests expect its type value, video, as the action
     * bar title and the whole string as the debug text.
     */
    private static final String VIDEO = "azimov://event/video?type=video";

    @Before
    public void videoPlays() {
        // Gives the shadow player a known source with a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(InterstitialConfig.getVideoUrl())), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static ActivityController<NavActivity> start(String uri, Intent intent) {
        // Setting the class here lets callers pass a bare Intent that carries only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), NavActivity.class);
        // A null uri leaves the extra out, which the last error test uses to make setup throw.
        if (uri != null) {
            intent.putExtra("navigation", Uri.parse(uri));
        }
        // setup() runs create, start, postCreate, resume and visible in order, and the idle after
        // it flushes work those steps posted.
        ActivityController<NavActivity> controller = Robolectric.buildActivity(NavActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Fragment content(NavActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    @Test
    public void loadShowsRouteFragmentTitleAndDebugTextOnColouredToolBar() {
        NavActivity activity = start(VIDEO, new Intent()).get();
        assertTrue(content(activity) instanceof VideoFragment);
        // The routed fragment is expected to sit on the back stack as its only entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("video", activity.getSupportActionBar().getTitle());
        assertEquals(VIDEO, ((TextView) activity.findViewById(R.id.tv_debug)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.tb_actionbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.actionbar_bg),
                ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void colourExtrasAndHiddenToolBar() {
        Intent intent = new Intent()
                .putExtra(NavActivity.EXTRA_SHOW_TOOL_BAR, false)
                .putExtra(NavActivity.EXTRA_TOOL_BAR_COLOR_RES, android.R.color.black)
                .putExtra(NavActivity.EXTRA_TOOL_BAR_TEXT_COLOR_RES, android.R.color.white);
        NavActivity activity = start(VIDEO, intent).get();
        Toolbar toolbar = activity.findViewById(R.id.tb_actionbar);
        assertEquals(View.GONE, toolbar.getVisibility());
        // With the tool bar hidden the activity sets no support action bar, so it is null.
        assertNull(activity.getSupportActionBar());
        // android.R.color.black resolves to opaque black, 0xFF000000, so the colour extra replaces
        // R.color.actionbar_bg even on a hidden bar.
        assertEquals(0xFF000000, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void linkWithoutRouteShowsErrorAndNoUriThrows() {
        NavActivity activity = start("azimov://event/nowhere", new Intent()).get();
        // An unknown path adds no fragment and shows a toast that names the link.
        assertNull(content(activity));
        assertEquals("No route for azimov://event/nowhere", ShadowToast.getTextOfLatestToast());

        // The exception comes out of setup() inside start(), so the whole call is wrapped.
        assertThrows(IllegalArgumentException.class, () -> start(null, new Intent()));
    }

    @Test
    public void recreationKeepsTitleDebugTextLoadingFlagAndUri() {
        ActivityController<NavActivity> controller = start(VIDEO, new Intent());
        // recreate() saves and restores the activity, and the idle lets the restored fragment
        // attach before it is checked.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        NavActivity activity = controller.get();
        assertEquals("video", activity.getSupportActionBar().getTitle());
        assertTrue(content(activity) instanceof VideoFragment);

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // LOADING false shows the route had finished loading before the state was saved.
        assertFalse(saved.getBoolean("LOADING"));
        assertEquals(VIDEO, saved.getString("DEBUG_TEXT"));
        assertEquals(Uri.parse(VIDEO), saved.getParcelable("navigation"));
    }

    /**
     * Reports every back press as handled. The class is public and static so the fragment manager
     * can create it again on restore.
     */
    public static class Consuming extends Fragment implements BackHandler {
        @Override
        public boolean handleBackPress() {
            return true;
        }
    }

    @Test
    public void backPressConsumedByBackHandlerElseLeavesTheRouteAndTheActivity() {
        NavActivity activity = start(VIDEO, new Intent()).get();
        // commitNow swaps it in at once, so it is the frame_content fragment when the press
        // arrives.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, new Consuming()).commitNow();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // A fresh activity with only the routed fragment is expected to finish on a single press,
        // even though that fragment was on the back stack.
        activity = start(VIDEO, new Intent()).get();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
