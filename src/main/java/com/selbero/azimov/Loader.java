package com.selbero.azimov;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.RemoteInput;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pritelor.core.activity.WebActivity;
import com.pritelor.screen.intro.LoaderIntroActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.dialogs.NetworkDownloadDialog;
import com.selbero.azimov.events.AppDbInitTasksCompleteEvent;
import com.selbero.azimov.fragments.FragmentHost;
import com.selbero.azimov.fragments.InterstitialFragment;
import com.selbero.azimov.fragments.LoaderProgressFragment;
import com.selbero.azimov.fragments.VideoFragment;
import com.selbero.azimov.model.AppRegistry;
import com.selbero.azimov.model.CachedFileMap;
import com.selbero.azimov.model.DatabaseCache;
import com.selbero.azimov.model.DatabaseManager;
import com.selbero.azimov.model.EventPreferences;
import com.selbero.azimov.model.GlobalPreferences;
import com.selbero.azimov.model.Modal;
import com.selbero.azimov.model.ResourceFinder;
import com.selbero.azimov.model.ThemeFiles;
import com.selbero.azimov.model.bus.BusProvider;
import com.selbero.azimov.model.feed.FeedCache;
import com.selbero.azimov.model.feed.FeedTokenStore;
import com.selbero.azimov.model.local.LocalStore;
import com.selbero.azimov.multievent.EventPickerLauncher;
import com.selbero.azimov.multievent.MultiEventWatcher;
import com.selbero.azimov.navigation.Bootstrap;
import com.selbero.azimov.services.RequestQueue;
import com.selbero.azimov.services.SessionManager;
import com.selbero.azimov.services.TaskExecutors;
import com.selbero.azimov.services.VersionCheckRequest;
import com.selbero.azimov.session.SessionTracker;
import com.selbero.azimov.util.AppFlags;
import com.selbero.azimov.util.AppUtils;
import com.selbero.azimov.util.ConsoleMode;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NavigationArgs;
import com.selbero.azimov.util.toast.AppToast;
import com.selbero.azimov.util.toast.ToastBuilder;
import com.selbero.azimov.view.AppPasswordDialog;

import core.app.analytics.event.AnalyticsEvent;
import core.app.config.AppConfig;
import core.app.config.AppStrings;
import core.app.config.InterstitialConfig;
import core.app.framework.services.BackgroundWorker;
import core.app.framework.services.Core;
import core.app.framework.services.WorkerTask;
import core.app.login.SessionService;
import core.app.login.model.SessionResponse;
import core.app.login.model.UserData;
import core.app.login.request.SessionRequest;
import core.app.routing.DeepLinkRouter;
import core.app.routing.error.EventNotYetAvailableException;
import core.app.routing.result.RouteResult;
import core.app.settings.terms.Termsofuse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is launched on startup. It steps through loading the app and its resources
 * as sort of a splashscreen without the fullscreen hide
 */
public class Loader extends BaseActivity implements DatabaseManager.Listener, MediaPlayer.OnCompletionListener,
        FragmentHost, LoaderProgressFragment.Callback, InterstitialFragment.Callback, NetworkDownloadDialog.Callback {
    /**
     * When unlocking an app we don't always need to init it into memory
     * so we use a static flag to store whether the app was already initialised
     */
    public static boolean appInitialized;

    /**
     * Set only by onDatabaseAvailabilityChecked and read in the DATABASE_AVAILABILITY_CHECKED
     * step; while true that step falls through to opening the database instead of downloading it.
     */
    protected boolean databaseAvailable = true;
    /**
     * Latches after the first onInterstitialFinished call, so a later call (for example from both
     * the timeout and the fragment) cannot move to SAVE_INTERSTITIAL_SHOW_TIME a second time.
     */
    protected boolean interstitialTimeSaved = false;
    /**
     * Did the app display an Interstitial
     */
    protected boolean interstitialShown;
    /**
     * Track if the activity state has been saved while in the background
     */
    private boolean inBackground = false;
    /**
     * Was the app fully stopped
     */
    boolean stopped = true;
    /**
     * The current Loader state
     */
    @NonNull protected LoadState currentState = LoadState.START;
    /**
     * Session tracker
     */
    private SessionTracker sessionTracker;

    /**
     * Kept so onStop can dismiss the database error dialog; other dialogs built in this class are
     * not stored here.
     */
    private AlertDialog currentDialog;
    /**
     * The background worker, only created on API 25 and above
     */
    private BackgroundWorker backgroundWorker;
    /**
     * The pending subscription if there is one
     */
    private Disposable pendingSubscription;
    /**
     * Progress dialog shown while a new database is downloaded
     */
    private ProgressDialog downloadProgressDialog;

    /**
     * @return the home activity class to launch into for a specific version of the app in the multi-event
     */
    public static Class getHomeActivityClass() {
        return AppConfig.getHomeActivityClass();
    }

    /**
     * Resolve startup session
     */
    private void resolveStartupSession() {
        // The callback result has three meanings here: true is success, false is a failure that
        // gets a toast, and null is treated as no error to report.
        SessionManager.getInstance().resolveSession(this, aBoolean -> {
            // Consider an existing local session
            boolean localSession = SessionManager.getInstance().hasLocalSession();

            // Parsed as (aBoolean != null && aBoolean) || localSession; the null check comes first
            // so the Boolean is never unboxed when null.
            if (aBoolean != null && aBoolean || localSession) {
                setState(LoadState.SHOW_SPLASH);
            } else {
                // If we are dealing with an error, display
                if (aBoolean != null) {
                    ToastBuilder.create().text(AppStrings.getSessionErrorMessage()).show();
                }

                // In a multi event app we allow the user to login again
                if (AppConfig.isMultiEvent()) {
                    // For multi events restarting logins, we allow users to select also another event, so clear current db
                    EventPreferences.getInstance().remove("currentDbName");

                    // If we have no active session, display the picker so that the user can choose a session
                    launchEventPicker();
                } else {
                    // In a single-event app the load cannot go on without a session, so the task
                    // closes, after the toast for a false result.
                    finishAffinity();
                }
            }
        });
    }

    /**
     * Handle the session discovery flow
     * This is the most common and basic route for the application
     */
    private void routeFromSession(@NonNull SessionResponse jsonBundleResponse) {
        // Whether auto-login comes from the server response or from the local login state depends
        // on usesRemoteAutoLogin.
        Core core = Core.getInstance();

        // Consider an existing local session
        boolean localSession = SessionManager.getInstance().hasLocalSession();
        // Get if the user logged in or not
        boolean isLoggedIn = SessionManager.isLoggedIn(Controller.getAppContext());
        // Determine if the user can automatically login
        boolean autologinResult = core.usesRemoteAutoLogin() ? jsonBundleResponse.isAutoLogin() : isLoggedIn;

        // Without a local session, a user that can automatically login gets the app initialised
        if (!localSession && autologinResult) {
            // Only single-event apps store the user data and initialise straight away; multi-event
            // apps clear the database cache and go through routeToLoginOrExit instead.
            if (!AppConfig.isMultiEvent()) {
                // Store the user data and attempt to initialise the application
                core.setUserData(UserData.from(jsonBundleResponse));

                // Init
                initializeApp();
                return;
            }
            // Clear cache before routing in multi-event
            DatabaseCache.clear();
        }
        routeToLoginOrExit();
    }

    /**
     * When we open a deep link from a mobile notification or a perma link, check if it is valid,
     * if it is and a session is active then init the app, otherwise login
     * @param navigation the deep link to authorise
     */
    private void routeFromDeepLink(Bootstrap navigation) {
        // The callback result follows the same true, false and null convention as resolveSession.
        SessionManager.getInstance().authorizeLink(navigation.getToken(), navigation.getTokenType(), aBoolean -> {
            Intent intent = getIntent();
            // Removing the extra before any routing means a restart through onResume will not
            // authorise the same link again.
            if (intent != null) {
                // Clear the navigation extra to make sure the link doesn't get
                // launched more than once
                intent.removeExtra("navigation");
            }

            boolean localSession = SessionManager.getInstance().hasLocalSession();

            //failed to authorise the link
            if (aBoolean != null && !localSession) {
                //in multi event activity then we allow the user to login again
                if (AppConfig.isMultiEvent()) {
                    // For multi-events restarting logins, we allow users to select
                    // also another event, so clear current db
                    EventPreferences.getInstance().remove("currentDbName");

                    // If we have no active session, display the picker so that the user can choose a session
                    launchEventPicker();
                    // In a multi-event app a failed authorisation hands off to the event picker
                    // and sets no state here.
                    return;
                }
            }

            LoadState nextState;
            if (aBoolean != null && aBoolean || localSession) {
                nextState = LoadState.SHOW_SPLASH;
            } else {
                ToastBuilder.create().textRes(R.string.api_generic_failure_message).show();
                // Any other outcome without a local session shows a generic failure and restarts
                // the load from START, with the link's data cleared so it is not authorised again.
                if (intent != null) {
                    intent.setData(null);
                }
                nextState = LoadState.START;
            }
            setState(nextState);
        });
    }

    /**
     * Attempts to extract the navigation URI from either the intent data,
     * or the navigation extra
     * @return A {@link Bootstrap} for the navigation, or null if there is none
     */
    @Nullable
    private Bootstrap parseIntentNavigation() {
        // Intent data takes precedence; the "navigation" extra is only read when there is no data
        // URI.
        Uri navigation = getIntent().getData();
        if (navigation == null) {
            navigation = getIntent().getParcelableExtra("navigation");
        }
        // Special reply case for message notifications, we need to pull the reply
        // content and use it as a query param for the permalink
        if (navigation != null) {
            String path = navigation.getPath();

            // Notification replies reach this activity as a /messages link plus a RemoteInput
            // result bundle; the reply is folded into the link so it survives as part of the URI.
            if (path != null && path.startsWith("/messages")) {
                Bundle bundle = RemoteInput.getResultsFromIntent(getIntent());
                if (bundle != null) {
                    // This key must match the one the notification used when it built its
                    // RemoteInput, otherwise reply is null and only the plain link is kept.
                    CharSequence reply = bundle.getCharSequence("extra_voice_reply");
                    Bootstrap bootstrap = new Bootstrap(navigation);
                    if (reply != null) {
                        bootstrap.setReplyText(reply.toString());
                    }
                    navigation = bootstrap.toUri();
                }
            }
        }
        return navigation != null ? new Bootstrap(navigation) : null;
    }

    /**
     * Attempt to route to the login screen or exit if allowed
     */
    private void routeToLoginOrExit() {
        // Check if we allow login
        if (AppUtils.isLoginAllowed()) {
            // LOGIN is handled in runCurrentStep, which initialises the app if the user is already
            // logged in.
            setState(LoadState.LOGIN);
        } else {
            // As we do not allow login, launch the event picker and close this session
            launchEventPicker();
            // finish() follows the picker launch, so this loader does not stay on the back stack
            // behind it.
            finish();
        }
    }
    /**
     * Show the given fragment unless the activity state has been saved
     * 
     */
    private boolean showFragment(@NonNull Fragment fragment) {
        //only perform the commit if not in the background
        if (!inBackground) {
            // Committing after onSaveInstanceState throws IllegalStateException, which is why the
            // commit is skipped while inBackground is set.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
        }
        // Callers use the result to tell whether the fragment was really shown; a false result
        // means nothing changed on screen.
        return !inBackground;
    }

    /**
     * Initialise the app
     */
    private void initializeApp() {
        // Return the current session
        boolean localSession = SessionManager.getInstance().hasLocalSession();

        // Initialise the app if we detect an existing session,
        // Otherwise parse the deep link for validity
        if (localSession) {
            setState(LoadState.INIT_APP);
        } else {
            // Check the intent for a valid deep link
            Bootstrap deepLink = parseIntentNavigation();

            // A link without a token cannot be authorised, so it goes through the normal session
            // resolution instead.
            if (deepLink != null && deepLink.hasToken()) {
                routeFromDeepLink(deepLink);
            } else {
                resolveStartupSession();
            }
        }
    }

    /**
     * Check if we have permissions to access the storage, if so, continue the load process,
     * otherwise, abort as we cannot install or access our content
     */
    private void checkPermissionsThenContinue() {
        // Reached after the security provider dialog; on success the flow goes back to
        // DATABASE_READY_TO_OPEN rather than moving forward.
        if (DatabaseManager.hasPermissions(DatabaseManager.getRequiredPermissions())) {
            onDatabaseReady();
        } else {
            // We cannot access the db for some reason, close the app
            finish();
        }
    }

    /**
     * Handle deep link - this is the first step run on a launch from a deep-link on a multi-event instance
     */
    private void handleDeepLink() {
        //checking the deeplinks here means that the multievent can launch the correct app on launch
        //for example to show the event info screen
        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            // The routing runs on a network thread and may finish after this activity is gone, so
            // only a weak reference is handed to it.
            WeakReference<FragmentActivity> currentActivity = new WeakReference<>(this);
            TaskExecutors.network().execute(() -> {
                HashMap<String, Object> dataContext = new HashMap<>();
                dataContext.put("currentActivity", currentActivity);
                    Core.getInstance().getService(DeepLinkRouter.class).route(deepLink.toString(), dataContext, response -> {
                        // A handled link leaves the intent as it is, unless it was a successful
                        // passwordless login.
                        if (response.getResult() == RouteResult.Handled.INSTANCE) {
                            Map dataMap = response.getData();
                            // If we see a passwordless result, handle it
                            if (dataMap.containsKey("passwordlessResult")) {
                                Boolean isSuccessful = (Boolean) dataMap.get("passwordlessResult");

                                // The Boolean is checked for null before unboxing; a missing or
                                // false value skips the success toast and leaves the intent as it
                                // is.
                                if (isSuccessful != null && isSuccessful) {
                                    AppUtils.postToMainThread(() -> {
                                        // passwordless login validation success, show notification
                                        ToastBuilder
                                                .create()
                                                .textRes(R.string.login_passwordless_login_success_toast_msg)
                                                .duration(AppToast.Duration.LONG)
                                                .show();
                                    });

                                    // At this point the user has been logged in. Replace the intent so the link
                                    // does not replay itself
                                    Intent intent = getIntent();
                                    if (intent != null) {
                                        intent.removeExtra("navigation");
                                        // The link is replaced with /first-screen so that later
                                        // reads of the intent in this loader route there instead
                                        // of replaying the login link.
                                        intent.setData(Uri.parse("/first-screen"));
                                    }
                                }
                            }
                        } else {
                            // Only a Failed result carries an error; an
                            // EventNotYetAvailableException cause gets the coming-soon message,
                            // every other failure the generic one.
                            if (response.getResult() instanceof RouteResult.Failed) {
                                Throwable error = ((RouteResult.Failed) response.getResult()).getError();
                                // The link has not been handled, alert the user
                                if (error != null && error.getCause() instanceof EventNotYetAvailableException) {
                                    Activity activity =  currentActivity.get();
                                    if (activity != null) {
                                        ToastBuilder.create()
                                                .text(
                                                        activity.getText(R.string.multievent_deeplink_coming_soon).toString())
                                                .duration(AppToast.Duration.LONG)
                                                .show();
                                    }
                                } else {
                                    Activity activity =  currentActivity.get();
                                    if (activity != null) {
                                        ToastBuilder.create()
                                                .text(
                                                        activity.getText(R.string.permanent_failure_message).toString())
                                                .duration(AppToast.Duration.LONG)
                                                .show();
                                    }
                                }
                            }
                            // A cancelled route finishes the activity and returns before the
                            // intent is cleared or any state is set.
                            if (response.getResult() == RouteResult.Cancelled.INSTANCE) {
                                Activity activity =  currentActivity.get();
                                if (activity != null) {
                                    activity.finish();
                                }
                                return null;
                            }
                            // The link has been processed, so we clear it
                            Intent intent = getIntent();
                            // Any result that is neither handled nor cancelled gets here, so the
                            // link is dropped and cannot be routed twice.
                            if (intent != null) {
                                intent.removeExtra("navigation");
                                intent.setData(null);
                            }
                        }

                        // Runs from the routing callback thread; setState posts the step to the
                        // main thread.
                        setState(LoadState.SHOW_MULTI_EVENT_PICKER);
                        return null;
                    });
            });
        } else {
            setState(LoadState.SHOW_MULTI_EVENT_PICKER);
        }
    }

    /**
     * Request the session for the current database and route from the response,
     * or route to login or exit on error
     */
    private void showMultiEventPicker() {
        // onResume restarts the whole load from START, so an earlier request may still be in
        // flight; disposing it keeps two responses from routing at once.
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
        }
        // Download the session details from the server
        pendingSubscription = new SessionRequest(
            Core.getInstance().getService(SessionService.class))
                .load(DatabaseCache.getCurrentDatabaseName())
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonBundleResponse -> routeFromSession(jsonBundleResponse),
                throwable -> {
                    // An error has happened, handle it
                    routeToLoginOrExit();
                });
    }
    
    /**
     * The dialog cannot be cancelled, so the load only continues through one of its two buttons.
     */
    final void showPlayServicesUpgradeDialog(int googleServicesResult) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("");
        ab.setMessage(String.format(getString(R.string.google_play_services_upgrade_needed), getString(R.string.app_name)));
        ab.setNegativeButton(R.string.google_play_services_continue_without, (dialogInterface, i) -> {
            // Continuing without the upgrade skips straight to the password step, as if the maps
            // check had passed.
            setState(LoadState.GOOGLE_MAPS_AVAILABLE_CHECKED);
        });
        ab.setPositiveButton(R.string.google_play_services_upgrade, (dialogInterface, i) -> {
            showPlayServicesErrorDialog(googleServicesResult);
        });
        ab.setCancelable(false);
        ab.create().show();
    }
    
    private void showPlayServicesErrorDialog(int googleServicesResult) {
        final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, googleServicesResult, 0 /* request code */);
        // The activity finishes whenever the Play services dialog is dismissed, whatever the user
        // chose in it.
        dialog.setOnDismissListener(dialog1 -> finish());
        dialog.show();
    }
    
    /**
     * Skipped entirely when the update check is disabled or no update URL is configured.
     */
    protected void checkAppUpdate() {
        if (!AppFlags.isUpdateCheckEnabled() || TextUtils.isEmpty(AppConfig.getUpdateUrl())) {
            setState(LoadState.CHECK_DATABASE_AVAILABLE);
        } else {
            // Request the latest version information
            RequestQueue.enqueue(
                    new VersionCheckRequest(AppConfig.getUpdateUrl(), (success, response, retryLater) -> {
                        // Default title and description
                        String[] updatedTitle = { "App Update Available" };
                        // One-element arrays let the callback below overwrite these defaults,
                        // since lambdas can only capture effectively final locals.
                        String[] updatedDescription = {
                                "There is a new update available. Please click upgrade to be directed to the Play store." };
                        
                        boolean valid = false;
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // The keys are read in order; if "description" is missing the title
                            // has already been replaced but valid stays false, so no prompt is
                            // shown.
                            int serverVersion = jsonObj.getInt("version");
                            updatedTitle[0] = jsonObj.getString("title");
                            updatedDescription[0] = jsonObj.getString("description");
                            // Compare the server 'version' to the version code of the app
                            if (serverVersion > AppUtils.getVersionCode()) {
                                valid = true;
                            }
                        } catch (JSONException jsonE) {
                            // A malformed or empty response is only logged, and the load continues
                            // to the database check.
                            Logger.error("Loader", "checkAppUpdate: " + jsonE.getMessage());
                        }
                        
                        //If the server has a new version compared to the client device
                        if (valid) {
                            // And the user is not in console mode
                            if (!ConsoleMode.isEnabled()) {
                                // The builder is created off the main thread but only shown
                                // through postToMainThread below.
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                // Build an alert dialog that allows the user to choose to upgrade or not yet
                                builder.setCancelable(false);
                                builder.setTitle(updatedTitle[0]);
                                builder.setMessage(updatedDescription[0]);
                                
                                builder.setPositiveButton(R.string.upgrade, (dialog, which) -> {
                                    AppUtils.openStore(this, getString(R.string.upgrade) + "...");
                                    finish();
                                });
                                builder.setNegativeButton(R.string.upgrade_later, (dialog, which) -> {
                                    // Confirm that a database exists if the user rejects an update
                                    setState(LoadState.CHECK_DATABASE_AVAILABLE);
                                });
                                //Show the dialog on the UI thread
                                AppUtils.postToMainThread(() -> builder.create().show());
                                // Returning here leaves the state change to the dialog buttons;
                                // only "later" continues the load, "upgrade" opens the store and
                                // finishes.
                                return;
                            }
                            // If the user is using a console device, we display a toast notification
                            else {
                                // Display a Toast containing update information
                                // Concatenate the variables together
                                String alert = updatedTitle[0] + " – " + updatedDescription[0];
                                // Show the alert as a toast
                                AppUtils.postToMainThread(() -> ToastBuilder.create()
                                        .text(alert)
                                        .duration(AppToast.Duration.SHORT)
                                        .show());
                            }
                        }
                        // Confirm that a database exists
                        setState(LoadState.CHECK_DATABASE_AVAILABLE);
                    }));
        }
    }
    
    /**
     * Check if google maps is available via play services
     */
    protected void checkGoogleMapsAvailable() {
        // Check that the project has google maps support
        if (!AppUtils.hasGoogleMapsSupport(this)) {
            setState(LoadState.GOOGLE_MAPS_AVAILABLE_CHECKED);
            return;
        }
        
        // Check if the google services exist or not
        int googleServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // An error the user cannot resolve continues the load
        // just as success does.
        if (googleServicesResult != ConnectionResult.SUCCESS && GoogleApiAvailability.getInstance().isUserResolvableError(googleServicesResult)) {
            // Show the update dialog
            showPlayServicesUpgradeDialog(googleServicesResult);
        } else {
            setState(LoadState.GOOGLE_MAPS_AVAILABLE_CHECKED);
        }
    }
    
    /**
     * Launch the first activity
     */
    public void launchFirstActivity() {
        // We are starting the first activity now that we are all ready
        Intent intent = new Intent(Intent.ACTION_MAIN);
        
        // The first screen is always DualPanelActivity; the navigation extra decides where it
        // routes from there.
        intent.setClass(this, DualPanelActivity.class);
        
        // If there is a current system notification then cancel it - it was launched now
        if (getIntent().getData() == null) {
            // Only checked when there is no data URI; an intent without the extra cancels nothing,
            // and a missing id falls back to 0.
            if (getIntent().hasExtra("com.selbero.azimov.constants.NOTIFICATION_ID")) {
                int id = getIntent().getIntExtra("com.selbero.azimov.constants.NOTIFICATION_ID", 0);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(id);
                }
            }
        }

        Bootstrap bootstrap = parseIntentNavigation();
        
        // clear home stack if reopened
        if (bootstrap != null) {
            intent.putExtra("navigation", bootstrap.toUri());
            // With navigation, an existing first activity is cleared down to the top and receives
            // the link in onNewIntent instead of a new instance being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // log beacon click throughs
            String messageId = bootstrap.getMessageId();
            String networkId = bootstrap.getNetworkId();
            // The click is only tracked when both the message id and the network id are present.
            if (!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(networkId)) {
                Core.getInstance().getAnalytics()
                        .track(new AnalyticsEvent("Beacons", "Click Throughs",
                                String.format("ID:%s Act:%s Btn:%s", messageId, networkId, bootstrap)));
            }
        } else {
            // Without navigation an existing first activity is brought forward unchanged.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        
        // stop listening for events before leaving
        BusProvider.unregister(this);
        
        //launch first activity and finish
        startActivity(intent);
        // The loader finishes as soon as the first activity starts; overridePendingTransition is
        // called afterwards to suppress the close animation.
        finish();
        overridePendingTransition(0, 0);
    }
    
    /**
     * Run the current step of the load process
     */
    protected void runCurrentStep() {

        // If the activity is finishing, close
        if (isFinishing()) {
            // A step posted before finish() can still run afterwards; nothing more is started once
            // the activity is finishing.
            finish();
            return;
        }

        // Log the current step
        Logger.debug("Loader", "load step: " + currentState);

        // Many cases fall through on purpose: skipped terms go to deep-link handling, a logged-out
        // LOGIN goes to INIT_APP, an available database goes straight to opening it, the
        // interstitial time save runs into INTRO, and an empty modal list runs into INTRO_DONE.
        // Reordering cases changes the flow.
        switch (currentState) {
        case START:
            // The load process is starting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // backgroundWorker is only created on API 25 and above in onCreate, so this guard
                // must match that one.
                backgroundWorker.start();
            }
            // wait until the core is ready, then move on to the terms of use
            Core.getInstance().whenReady(() -> setState(LoadState.SHOW_TERMS_OF_USE), this);
            break;
            
        case SHOW_TERMS_OF_USE :
            // Check if we have enabled the terms of use page
            // if so then show the page
            Termsofuse termsofuse = Core.getInstance().getFeature(Termsofuse.class);
            // With the terms disabled this case falls through into the deep-link steps below.
            if (termsofuse.getSettings().isEnabled()) {
                showTermsOfUse();
                break;
            }
        case TERMS_OF_USE_ACCEPTED :
        case SHOW_SPLASH:
        case SPLASH_DISPLAYING:
        case WAIT_FOR_SPLASH:
        case RUN_PRESTARTUP_ROUTER:
            // TERMS_OF_USE_ACCEPTED, the splash states and RUN_PRESTARTUP_ROUTER all lead to the
            // same deep-link handling.
            handleDeepLink();
            break;
            
        case SHOW_MULTI_EVENT_PICKER:
            showMultiEventPicker();
            break;
            
        case LOGIN:
            // Initialise the app if the user is logged in
            if (SessionManager.isLoggedIn(this)) {
                // A logged-in user goes through initializeApp; anyone else falls through to
                // INIT_APP.
                initializeApp();
                break;
            }
        case INIT_APP:
            // If an app is not initialised in memory, do it now
            if (!appInitialized) {
                // Preparing the database and opening the local store run on a background thread;
                // setState hands the next step back to the main thread.
                TaskExecutors.background().execute(() -> {
                    // Prepare to open the app
                    DatabaseManager.prepare();

                    LocalStore.open(Controller.getAppContext());

                    // Move onto the next step
                    setState(LoadState.APP_INITIATED);
                });
                // Both branches break, so INIT_APP never falls through into APP_INITIATED; that
                // state is only reached from the background task.
                break;
            } else {
                // the loader may have been reopened since last access
                setState(LoadState.SHOW_PASSWORD);
                break;
            }
        case APP_INITIATED :
            // If the server side version is newer than the current version
            // of the app then we display an alert
            // Then we check if the database files are available locally
        case CHECK_APP_UPDATE:
            // APP_INITIATED and CHECK_APP_UPDATE both run the update check.
            checkAppUpdate();
            break;
        case CHECK_DATABASE_AVAILABLE:
            DatabaseCache.checkAvailability(getApplicationContext(), this);
            break;
        case DATABASE_AVAILABILITY_CHECKED:
            if (!databaseAvailable) {
                // If the database is unavailable, attempt to download it
                DatabaseManager.download(getApplicationContext(), this);
                break;
            }
        case DATABASE_READY_TO_OPEN:
            // The db is ready, attempt to open it
            checkDatabaseOpens();
            break;

        case DATABASE_OPEN:
            // The db has been opened correctly so we move onto the next step
            onDatabaseOpen();
            break;
        case CHECK_SECURITY_UPDATE:
            checkSecurityProvider();
            break;
        case CHECK_GOOGLE_MAPS_AVAILABLE:
            checkGoogleMapsAvailable();
            break;
        case GOOGLE_MAPS_AVAILABLE_CHECKED :
        case SHOW_PASSWORD :
            // GOOGLE_MAPS_AVAILABLE_CHECKED and SHOW_PASSWORD share the password gate.
            checkPasswordThenVideo();
            break;
        case SHOW_INTERSTITIAL_VIDEO :
            showInterstitialVideo();
            break;
        case SHOW_INTERSTITIAL_PICTURE :
            showInterstitialPicture();
            break;
        case SAVE_INTERSTITIAL_SHOW_TIME:
            // The time is only stored when an interstitial was really displayed; this case then
            // falls through into INTRO.
            if (interstitialShown) {
                GlobalPreferences.getInstance().putLong("PREF_interstitial_last_shown", System.currentTimeMillis());
            }
        case INTRO:
            List<Modal> startupModals =
                    Modal.forTrigger(Modal.Trigger.STARTUP);
            // A null or empty list of startup modals skips the intro and falls through to
            // INTRO_DONE.
            if (startupModals != null && !startupModals.isEmpty()) {
                showIntro();
                break;
            }
        case INTRO_DONE:
        case PRELOAD_ASSETS:
            onIntroDone();
            break;
        case ROUTE_TO_FIRST_ACTIVITY :
            // Set before leaving so that a loader reopened in the same process takes the shortcut
            // in INIT_APP.
            appInitialized = true;
            onFirstActivityRouted();
            launchFirstActivity();
            break;
        }
    }

    /**
     * Invoked when the DB has opened and is ready for use
     */
    public void onDatabaseOpen() {
        // Same API 25 guard as in onCreate, since backgroundWorker is null below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Schedule a task for the current database
            WorkerTask task = new WorkerTask(DatabaseManager.getCurrentDatabase());
            backgroundWorker.schedule(task);
        }
        // The security provider check comes before the maps check.
        setState(LoadState.CHECK_SECURITY_UPDATE);
    }

    /**
     * Invoked when the intro period has completed
     */
    protected void onIntroDone() {
        setState(LoadState.ROUTE_TO_FIRST_ACTIVITY);
    }
    
    /**
     * Check that the database opens ok
     */
    public void checkDatabaseOpens() {
        // Try to open the db connection
        boolean opened = false;
        try {
            // A thrown exception is logged and treated the same as a false result.
            opened = DatabaseManager.open(Controller.getAppContext());
        } catch (Exception e) {
            Logger.error("Loader", "Error opening the database", e);
        }
        // something failed
        if (!opened) {
            onDatabaseError(getString(R.string.error_unable_to_open_database));
        }
    }

    /**
     * Invoked when the loader has routed to the first activity of the app
     */
    protected void onFirstActivityRouted() {}
    
    /**
     * Check if the interstitial interval has passed since it was last shown.
     * 
     * @return true if an interstitial is due
     */
    protected boolean isInterstitialDue() {
        // With no stored time the default of 0 makes the interstitial due on the first launch.
        long lastInterstititalTime = GlobalPreferences.getInstance().getLong("PREF_interstitial_last_shown", 0L);
        // For example an interval of 24 hours gives 86,400,000 ms; an interval of 0 makes the
        // interstitial due on every launch.
        long intervalInMilliseconds = InterstitialConfig.getIntervalHours() * DateUtils.HOUR_IN_MILLIS;
        return System.currentTimeMillis() - lastInterstititalTime >= intervalInMilliseconds;
    }

    /**
     * Shows a password error.
     * 
     */
    protected void showPasswordError() {
        // An app with a username configured shows the login wording, otherwise the plain password
        // wording.
        showErrorDialog(getString(
                TextUtils.isEmpty(AppSetup.getString("app_username")) ? R.string.password_error
                        : R.string.login_password_error));
    }
    
    /**
     * Show the interstitial picture
     * 
     */
    protected void showInterstitialPicture() {
        //if an interstitial picture exists then launch it
        if (isInterstitialDue()) {
            // Either a remote image being enabled or a bundled drawable is enough; getIdentifier
            // returns 0 when the drawable does not exist.
            boolean hasInterstitial = InterstitialConfig.isRemoteImageEnabled();
            
            //check if the res exists
            hasInterstitial = ResourceFinder.getIdentifier("drawable", InterstitialConfig.getDrawableName()) > 0 || hasInterstitial;
            
            if (hasInterstitial) {
                // Recorded from showFragment's result, so a fragment skipped while in the
                // background does not count as shown.
                interstitialShown = showFragment(new InterstitialFragment());
                
                if (interstitialShown) {
                    // Schedule the end of the interstitial after the configured number of seconds
                    Timer timer = new Timer();
                    TimerTask timerTask = new InterstitialTimeoutTask(this, timer);
                    // For example a duration of 5 seconds schedules the timeout 5,000 ms after the
                    // fragment is shown.
                    timer.schedule(timerTask, TimeUnit.SECONDS.toMillis(InterstitialConfig.getDurationSeconds()));
                    return;
                }
                
                // If we cannot add the fragment, fall through to the next step
            }
        }
        
        // Reached when the interstitial is not due, there is nothing to show, or the fragment
        // could not be added.
        setState(LoadState.INTRO);
    }
    
    /**
     * Shows the app intro video.
     * 
     */
    protected void showInterstitialVideo() {
        if (isInterstitialDue()) {
            // This flag is set to true when the video has played
            boolean videoHasPlayed = GlobalPreferences.getInstance().getBoolean("com.selbero.azimov.Loader.PREF_VIDEO_PLAYED", false);
            
            // A disabled or already played video moves on to the picture interstitial, which
            // checks the interval again.
            if (!getResources().getBoolean(R.bool.info_interstitial_video_enabled) || videoHasPlayed) {
                setState(LoadState.SHOW_INTERSTITIAL_PICTURE);
                return;
            }
            
            // Add a permalink to show the video
            Bootstrap permalink = new Bootstrap("/video");
            permalink.setType("video");
            
            // Create fragment
            Fragment videoFragment = new VideoFragment();
            
            Bundle arguments = new Bundle();
            NavigationArgs.put(permalink, arguments);
            videoFragment.setArguments(arguments);
            
            // Add the fragment
            showFragment(videoFragment);
            return;
        }
        setState(LoadState.INTRO);
    }

    /**
     * Shows the app intro screen.
     * 
     */
    protected void showIntro() {
        Intent intent = new Intent(this, LoaderIntroActivity.class);
        // 213 is the request code that onActivityResult checks for the intro result.
        startActivityForResult(intent, 213);
    }
    
    /**
     * Shows the password dialog.
     * 
     */
    protected void showPasswordDialog() {
        AppPasswordDialog passwordDialog = new AppPasswordDialog(this, new PasswordDialogListener(this));
        
        // The dialog has no cancel button and cannot be cancelled, so the user must either pass
        // the check or get an error dialog.
        passwordDialog.setCancelButtonVisible(false);
        passwordDialog.setUsernameVisible(!TextUtils.isEmpty(AppSetup.getString("app_username")));
        passwordDialog.setTitle(AppSetup.getStringOrDefault("app_password_title", ""));
        passwordDialog.setSubtitle(AppSetup.getStringOrDefault("app_password_subtitle", ""));
        passwordDialog.setCancelable(false);
        passwordDialog.show();
    }
    
    /**
     * Launches the event picker.
     * 
     */
    protected void launchEventPicker() {
        EventPickerLauncher multievent = new EventPickerLauncher(this);
        multievent.launch();
    }
    
    /**
     * Shows the password dialog if a password is required and not yet accepted,
     * otherwise continues with the interstitial video.
     * 
     */
    @Deprecated
    protected void checkPasswordThenVideo() {
        // A password is only required when one is configured and non-empty.
        boolean loginRequired = !TextUtils.isEmpty(AppSetup.getStringOrDefault("app_password", null));
        
        // Acceptance is stored per event, so a password accepted for one event does not unlock
        // another.
        boolean passwordAccepted = EventPreferences.getInstance().getBoolean("app_password_accepted", false);

        if (loginRequired && !passwordAccepted) {
            showPasswordDialog();
        } else {
            setState(LoadState.SHOW_INTERSTITIAL_VIDEO);
        }
    }
    
    /**
     * Show the terms of use for this app
     *
     */
    protected void showTermsOfUse() {
        Uri uri =  Uri.parse(Core.getInstance().getFeature(Termsofuse.class).getPath());

        //check if we have passed a permalink, if we have, then append a redirect value,
        //this is the uri that the activity will route to when the user accepts the terms
        Uri permalink = getIntent().getData();
        if (permalink != null) {
            // The original permalink travels as the "redirect" parameter, so it can still be
            // routed to after the terms are accepted.
            uri = uri.buildUpon().appendQueryParameter("redirect", permalink.toString()).build();
        }

        WebActivity.Builder termsBuilder = new WebActivity.Builder();

        termsBuilder.setToolbarColor(R.color.terms_of_service_actionbar_bg);
        termsBuilder.setToolbarTextColor(R.color.terms_of_service_actionbar_text);
        termsBuilder.setShowAcceptButton(true);

        termsBuilder.build()
                .start(this, uri);
    }

    /**
     * Shows a login password error.
     * 
     */
    protected void showLoginPasswordError() {
        showErrorDialog(!TextUtils.isEmpty(AppSetup.getString("app_username")) ? AppStrings.getLoginPasswordErrorMessage()
                : getString(R.string.password_error));
    }
    
    /**
     * Make sure the security provider is up to date.
     */
    protected void checkSecurityProvider() {
        // The outcome arrives through SecurityProviderListener; onSecurityUpdateRequired below is
        // one of its paths.
        ProviderInstaller.installIfNeededAsync(this, new SecurityProviderListener(this));
    }
    
    @Override
    public void onDatabaseDownloadProgress(final int percentage) {
        // Progress may be reported from a download thread; the dialog is only touched on the UI
        // thread.
        runOnUiThread(() -> {
            // Do not send any progress events to a stopped activity
            if (stopped || isFinishing()) {
                return;
            }
            // The dialog is created on the first progress event only, and later events just update
            // the same instance.
            if (downloadProgressDialog == null) {
                downloadProgressDialog = new ProgressDialog(this);
                downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadProgressDialog.setTitle(R.string.downloading_new_database);
                downloadProgressDialog.setCancelable(false);
                downloadProgressDialog.show();
            }
            downloadProgressDialog.setProgress(percentage);
            
            // clean up
            if (percentage >= 100) {
                // At 100% the dialog is dismissed but the reference is kept, so onDatabaseReady
                // may call dismiss again.
                downloadProgressDialog.dismiss();
            }
        });
    }
    
    /**
     * Sets the state and run the current step
     * 
     */
    protected void setState(LoadState state) {
        // The step runs later on the main thread and reads currentState when it runs, so two quick
        // setState calls run the latest state twice and skip the earlier one.
        currentState = state;
        AppUtils.postToMainThread(this::runCurrentStep);
    }

    @Override
    public void onNetworkDownloadRequired(String message) {
        // Showing a DialogFragment after the state has been saved throws, and the tag check keeps
        // repeated callbacks from stacking dialogs.
        if (!isFinishing() && !stopped && !inBackground) {
            if (getSupportFragmentManager().findFragmentByTag("network_download_dialog") == null) {
                NetworkDownloadDialog.newInstance(message).show(getSupportFragmentManager(), "network_download_dialog");
            }
        }
    }
    
    @Override
    public void onDatabaseAvailabilityChecked(final boolean databaseAvailable) {
        this.databaseAvailable = databaseAvailable;
        setState(LoadState.DATABASE_AVAILABILITY_CHECKED);
    }
    
    @Override
    public void onDatabaseError(final String errorMessage) {
        AppUtils.postToMainThread(() -> {

                // check still in foreground
                if (stopped || isFinishing()) {
                    return;
                }

            AlertDialog.Builder builder = new AlertDialog.Builder(Loader.this);

                builder.setMessage(errorMessage);
                // Stored so that onStop can dismiss it.
                currentDialog = builder.create();

                if (AppConfig.isMultiEvent()) {

                    // The multi-event retry passes true to DatabaseManager.download, unlike the
                    // single-event retry below.
                    currentDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.internet_connection_required_schedule_try_again), (dialog, which) -> {
                            // Attempt the download again
                            DatabaseManager.download(getApplicationContext(), Loader.this, true);
                        });
                    // OK abandons this event: the database cache is cleared and the home activity
                    // class is launched.
                    currentDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> {
                            // Clear the db cache and GO HOME
                            DatabaseCache.clear();
                            // Show the picker again
                            AppUtils.launchActivity(Loader.this, Loader.getHomeActivityClass());
                        });
                    currentDialog.setOnCancelListener(dialog -> finish());
                } else {
                    currentDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.internet_connection_required_schedule_quit),
                            (dialog, which) -> finish());
                    currentDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.internet_connection_required_schedule_try_again), (dialog, which) -> {
                        // Attempt the download again
                        DatabaseManager.download(getApplicationContext(), Loader.this);
                    });
                    // Cancelling the dialog in either mode finishes the loader.
                    currentDialog.setOnCancelListener(dialog -> finish());
                }
                if (!isFinishing()) {
                    currentDialog.show();
                }
        });
    }
    
    @Override
    public void onSecurityUpdateRequired() {
        AppUtils.postToMainThread(() -> {
            
            // check still in foreground
            if (stopped || isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The OK button dismisses, and the dismiss listener below continues the load, once for
            // every way of dismissing.
            builder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.setMessage(AppStrings.getSecurityUpdateMessage());

            Dialog dialog = builder.create();
            dialog.setOnDismissListener(dialog1 -> checkPermissionsThenContinue());
            dialog.show();
        });
    }
    
    @Override
    public void onDatabaseReady() {
        // The progress dialog is dismissed unless the activity is finishing, also while it is
        // stopped, so it is not left over the loader on return.
        if (downloadProgressDialog != null && !isFinishing()) {
            downloadProgressDialog.dismiss();
        }
        
        // A freshly downloaded database and one confirmed after the security check both continue
        // through opening it.
        setState(LoadState.DATABASE_READY_TO_OPEN);
    }
    
    /**
     * Show error dialog before launching the app.
     * 
     * @param content the string alert message to display
     */
    protected void showErrorDialog(String content) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage(content);
        // Retrying reopens the password dialog; closing finishes the loader.
        ab.setPositiveButton(R.string.login_try_again, (dialog, which) -> showPasswordDialog());
        ab.setNegativeButton(R.string.close, (dialog, which) -> finish());
        ab.create().show();
    }
    
    @Override
    public void onInterstitialFinished() {
        if (!interstitialTimeSaved) {
            interstitialTimeSaved = true;
            setState(LoadState.SAVE_INTERSTITIAL_SHOW_TIME);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 213 matches showIntro; 342 means the intro was completed, 300 closes the loader, and any
        // other result runs INTRO again, which shows the intro again while startup modals exist.
        if (requestCode == 213) {
            LoadState nextState = LoadState.INTRO;

            if (resultCode == 342) {
                nextState = LoadState.INTRO_DONE;
            } else if (resultCode == 300){
                // The intro asked to leave the loader, so finish this activity
                finish();
                return;
            }

            setState(nextState);
        }
    }
    
    // ---------------------------------------
    // -------- INITIALIZATION Events --------
    // ---------------------------------------
    
    @Subscribe
    public void onAppDbInitTasksComplete(AppDbInitTasksCompleteEvent event) {
        // Make sure the theme files from the db are available, then open the database step
        try {
            // If the theme download throws, the error is logged and the load goes on to
            // DATABASE_OPEN without the theme files.
            ThemeFiles.download(strings -> setState(LoadState.DATABASE_OPEN));
        } catch (Exception e) {
            Logger.error("Loader", "Error while downloading theme files from the db", e);
            setState(LoadState.DATABASE_OPEN);
        }
    }
    
    // ------------------------------------------
    // ------ MediaPlayer Callback Methods ------
    // ------------------------------------------

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Marks the video as played so later launches go straight to the picture interstitial.
        GlobalPreferences.getInstance().putBoolean("com.selbero.azimov.Loader.PREF_VIDEO_PLAYED", true);
        setState(LoadState.SHOW_INTERSTITIAL_PICTURE);
    }
    
    // ---------------------------------
    // ------ Activity Lifecycle -------
    // ---------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate, before any layout is inflated.
        if (AppConfig.isOrientationLocked()) {
            // Lock the orientation depending on the device type
            setRequestedOrientation(
                    AppUtils.isTablet()
                            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        // Disable for loader
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.loader_layout);
        
        // Load progress bar fragment
        if (!appInitialized) {
            // An app already initialised in this process skips the progress fragment.
            showFragment(new LoaderProgressFragment());
        }
        
        // Register / listen to bus events
        BusProvider.register(this);

        // Listen for multi-event changes
        MultiEventWatcher.register(this);
        
        // track the session
        sessionTracker =
                new SessionTracker(this);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // The worker is only created on API 25 and above; every use of it is guarded by the
            // same check.
            backgroundWorker = new BackgroundWorker(Controller.getAppContext(), Loader.getHomeActivityClass());
        }

        // On a refresh, remove the cached file list and copy flag so the files get copied
        // again, and clear the cached data
        if (DatabaseCache.isRefreshRequested()) {
            // Removing the copy flag and the cached file map makes the cached files copy again on
            // this load.
            EventPreferences.getInstance().remove("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED");
            // Clear the cached file map
            CachedFileMap.getInstance().clear();
            // Clear current db name on refresh
            DatabaseCache.clearCurrentDatabaseName();

            Context context = getApplicationContext();

            // Clear the stored token for this app's instance id
            String appId = AppRegistry.get(context.getString(R.string.cid)).getInstanceId();
            FeedTokenStore
                    .get(context)
                    .clear(appId);

            // Now clear the cache
            FeedCache
                    .get(context)
                    .clear();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.unregister(this);
        DatabaseManager.removeListener(this);
        // Disposing keeps a late session response from routing on a destroyed activity.
        if (pendingSubscription != null && !pendingSubscription.isDisposed()) {
            pendingSubscription.dispose();
        }
    }
    
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // If a new intent is launched, set it as the current intent
            // This then means we should launch 'this' new intent at the appropriate position in the
            // lifecycle
            setIntent(newIntent);
        }
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        sessionTracker.pause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Track that we are no longer in the background
        inBackground = false;
        sessionTracker.resume();

        // Restart the load process now that we are back in the foreground, unless the intro's
        // result has just moved it on
        if (currentState != LoadState.INTRO_DONE) {
            setState(LoadState.START);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Set the state to that of the background
        inBackground = true;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Callbacks that show dialogs check this flag and do nothing while it is true.
        stopped = false;



    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;

        if (currentDialog != null) {
            // Only the database error dialog is tracked and dismissed on stop; the others stay as
            // they are.
            currentDialog.dismiss();
        }


    }

    /**
     * The steps to display the app and load the database
     */
    protected enum LoadState {
        /**
         * The order of these constants does not drive the flow; transitions come from setState
         * calls and the fall-through cases in runCurrentStep.
         */
        START,
        SHOW_TERMS_OF_USE,
        TERMS_OF_USE_ACCEPTED,
        RUN_PRESTARTUP_ROUTER,
        SHOW_MULTI_EVENT_PICKER,
        LOGIN,
        SHOW_SPLASH,
        SPLASH_DISPLAYING,
        INIT_APP,
        APP_INITIATED,
        CHECK_APP_UPDATE,
        CHECK_DATABASE_AVAILABLE,
        DATABASE_AVAILABILITY_CHECKED,
        DATABASE_READY_TO_OPEN,
        DATABASE_OPEN,
        CHECK_SECURITY_UPDATE,

        CHECK_GOOGLE_MAPS_AVAILABLE,
        GOOGLE_MAPS_AVAILABLE_CHECKED,
        WAIT_FOR_SPLASH,
        SHOW_PASSWORD,
        SHOW_INTERSTITIAL_VIDEO,
        SHOW_INTERSTITIAL_PICTURE,
        SAVE_INTERSTITIAL_SHOW_TIME,
        INTRO,
        INTRO_DONE,
        PRELOAD_ASSETS,
        ROUTE_TO_FIRST_ACTIVITY,
    }
    
    @Override
    public void onSessionEnded() {
        
    }
}
