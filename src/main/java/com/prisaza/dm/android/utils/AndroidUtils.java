/*
 * Static Android helpers: dp-to-pixel conversion, an OpenGL ES 3.0 check, opening a URL through an
 * ACTION_VIEW intent, and an info dialog about the current DeepMap. The dialog reads the latest
 * DeepMap, uses dpi2px for its title padding, and opens one of three URLs through tryOpenUrl when
 * an item is picked. Its title view uses TripleTouchListener, which counts quick taps from raw
 * touch events and calls back on the second and third.
 */
package com.prisaza.dm.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prisaza.dm.android.mapsdk.HDMVersion;
import com.prisaza.dm.android.mapsdk.R;

public abstract class AndroidUtils {
    private final static String TAG = AndroidUtils.class.getSimpleName();

    /**
     * converts a value in dp to pixels for the current display density
     */
    public static int dpi2px(Context context, final int dp) {
        // For example, 16 dp at a density of 1.5 gives round(24.0) = 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()));
    }

    public static boolean isSupportGLES30(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ConfigurationInfo ci = am.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is 3.0 and
            // any higher version also passes.
            return ci.reqGlEsVersion >= 0x30000;
        }
        return false;
    }

    /**
     * open browsers / smart apps based on the supplied url
     *
     * @param path url to open
     */
    final static public void tryOpenUrl(Context context, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            // NEW_TASK lets the intent start from a non-Activity context such as an application or
            // service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "can't open url: " + path);
        }
    }

    final static public void tryOpenDeepMapTM(final Context context) {
        try {
            // A context that is not an Activity shows nothing, because the dialog needs an
            // activity window.
            if (context instanceof Activity) {
                final String[] titles = {
                        context.getString(R.string.hdm_deepmap_info),
                        context.getString(R.string.hdm_deepmap_feedback),
                        context.getString(R.string.hdm_deepmap_company),
                };
                // Must stay in the same order as titles, since a click uses its index to pick the
                // URL.
                final String[] items_url = {
                        context.getString(R.string.hdm_deepmap_info_url),
                        context.getString(R.string.hdm_deepmap_feedback_url),
                        context.getString(R.string.hdm_deepmap_company_url),
                };

                DeepMap dm = DeepMap.getLatestDeepMap(context);

                final String titleMapName = dm.projectName + " " + dm.updated;
                final String titleSDK;
                // The title first shows either the compatible line or a line naming the map's
                // required target SDK version.
                if (!HDMVersion.isSDKCompatible(dm)) {
                    titleSDK = "Incompatible SDK version 2.2.1, required: " + dm.targetSDKVersion;
                } else {
                    titleSDK = "DeepMap\u2122 2.2.1.LOCAL a6ca8bb";
                }

                final TextView customTitle = new TextView(context);
                int paddingPx = dpi2px(context, 16);
                customTitle.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                customTitle.setGravity(Gravity.CENTER);
                customTitle.setText(titleSDK);

                customTitle.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);

                // Each triple tap sets the text from isSDK and then flips it, so successive triple
                // taps show the SDK line, then the map name and update, then the SDK line again.
                customTitle.setOnTouchListener(new TripleTouchListener() {
                    boolean isSDK = true;

                    @Override
                    void onDoubleTap() {
                    }

                    @Override
                    void onTripleTap() {
                        customTitle.performLongClick();
                        customTitle.setText(isSDK ? titleSDK : titleMapName);
                        isSDK = !isSDK;
                    }
                });

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCustomTitle(customTitle);
                // The custom title view set above is what the dialog displays, so this text does
                // not appear.
                builder.setTitle(context.getString(R.string.hdm_deepmap_title) + " DeepMap\u2122 2.2.1.LOCAL a6ca8bb");

                builder.setNegativeButton(R.string.hdm_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                builder.setItems(titles,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // which is the index of the tapped row in titles, so it selects
                                // the matching URL.
                                tryOpenUrl(context, items_url[which]);
                            }
                        });
                builder.create().show();
            }
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * this is to recognize triple tap gesture
     */
    static abstract class TripleTouchListener implements View.OnTouchListener {

        /**
         * State carried between events: the time of the last ACTION_DOWN, the count of quick taps
         * so far and the time of the last counted tap.
         */
        long touchDownMs = 0;
        int numberOfTaps = 0;
        long lastTapTimeMs = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownMs = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is a press no longer than the tap timeout; it extends the count only
                    // when it comes within the double-tap timeout of the previous tap, otherwise
                    // counting restarts at 1.
                    long pressDuration = System.currentTimeMillis() - touchDownMs;
                    if (pressDuration > ViewConfiguration.getTapTimeout()) {
                        // not a tap
                        numberOfTaps = 0;
                        lastTapTimeMs = 0;
                        break;
                    }

                    // tap
                    if (numberOfTaps > 0 &&
                            (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                        numberOfTaps += 1;
                    } else {
                        numberOfTaps = 1;
                    }

                    lastTapTimeMs = System.currentTimeMillis();

                    // A fourth quick tap makes the count 4, which fires nothing; the next tap
                    // after the timeout starts again at 1.
                    if (numberOfTaps == 3) {
                        onTripleTap();
                    } else if (numberOfTaps == 2) {
                        onDoubleTap();
                    }
                // The ACTION_UP branch falls through here, which only ends the switch.
                default:
                    break;
            }
            // Returning true consumes every event, so the view gets the following ACTION_UP after
            // each ACTION_DOWN.
            return true;
        }

        abstract void onDoubleTap();

        abstract void onTripleTap();
    }
}
