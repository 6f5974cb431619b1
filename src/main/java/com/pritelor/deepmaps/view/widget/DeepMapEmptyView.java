/*
 * Builds the empty and error screens for the map view and turns a thrown error into one of them.
 * setup stores the config and registers four states with integer codes: 9 map missing, 10 no
 * network, 11 connection failed and 12 technical fault. Their texts come from the config, and each
 * has its own image. setError picks one of these codes from the throwable's type, while show
 * switches to state 1. The current state code can be pushed to subscribers of the button
 * observable.
 */
package com.pritelor.deepmaps.view.widget;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pritelor.deepmaps.DeepMapConfig;
import com.pritelor.deepmaps.Drawables;
import com.pritelor.deepmaps.Layouts;

import com.selbero.azimov.AppLayouts;
import com.selbero.azimov.view.emptyview.EmptyView;
import com.selbero.azimov.util.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;

/**
 * Handle the empty view and error view in the DeepMaps.
 *
 */
public final class DeepMapEmptyView extends EmptyView {
    /**
     * A PublishSubject only delivers codes emitted after a subscriber joins; emitState pushes the
     * current state code into it.
     */
    private final PublishSubject<Integer> buttonSubject = PublishSubject.create();
    private DeepMapConfig config;

    public static final Companion Companion = new Companion();

    public DeepMapEmptyView(Context context) {
        this(context, null);
    }

    public DeepMapEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeepMapEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Registers four states that share one message layout; codes 10, 11 and 12 also get a button
     * with its own click listener and config text, while 9 has no button.
     */
    private final void setupStates(boolean shouldShowLogo) {
        int messageLayout = getEmptyMessageRes(shouldShowLogo);

        EmptyView.StateBuilder no_network =
                EmptyView.StateBuilder.forView(this);
        no_network.setLayout(messageLayout);
        no_network.setState(10);
        no_network.setImage(ContextCompat.getDrawable(getContext(), Drawables.deepmaps_empty_state_no_internet));
        no_network.setTitle(config.getNoInternetTitle());
        no_network.setMessage(config.getNoInternetMessage());
        no_network.setButton(
                new NoInternetClickListener(this),
                config.getNoInternetButtonText());
        no_network.apply();

        EmptyView.StateBuilder conn_failed =
                EmptyView.StateBuilder.forView(this);
        conn_failed.setLayout(messageLayout);
        conn_failed.setState(11);
        conn_failed.setImage(ContextCompat.getDrawable(getContext(), Drawables.deepmaps_empty_state_connection_failed));
        conn_failed.setTitle(config.getConnectionFailedTitle());
        conn_failed.setMessage(config.getConnectionFailedMessage());
        conn_failed.setButton(
                new ConnectionFailedClickListener(this),
                config.getConnectionFailedButtonText());
        conn_failed.apply();

        EmptyView.StateBuilder map_missing =
                EmptyView.StateBuilder.forView(this);
        map_missing.setLayout(messageLayout);
        map_missing.setImage(ContextCompat.getDrawable(getContext(), Drawables.deepmaps_empty_state_map_missing));
        map_missing.setState(9);
        map_missing.setTitle(config.getMapMissingTitle());
        map_missing.setMessage(config.getMapMissingMessage());
        map_missing.apply();

        EmptyView.StateBuilder tech_fault =
                EmptyView.StateBuilder.forView(this);
        tech_fault.setLayout(messageLayout);
        tech_fault.setState(12);
        tech_fault.setImage(ContextCompat.getDrawable(getContext(), Drawables.deepmaps_empty_state_tech_fault));
        tech_fault.setTitle(config.getTechFaultTitle());
        tech_fault.setMessage(config.getTechFaultMessage());
        tech_fault.setButton(
                new TechFaultClickListener(this),
                config.getTechFaultButtonText());
        tech_fault.apply();
    }

    /**
     * true selects the compact layout from this module, false the shared empty_message layout.
     */
    private final int getEmptyMessageRes(boolean shouldShowLogo) {
        return (shouldShowLogo) ? Layouts.compact_empty_message : AppLayouts.empty_message;
    }

    private final void emitState() {
        buttonSubject.onNext(getState());
    }

    /** Show the empty view. */
    public final void show() {
        setVisibility(View.VISIBLE);
        // State 1 is separate from the error codes 9 to 12 built in setupStates.
        setState(1);
    }

    /**
     * Setup the empty view status with a throwable.
     *
     * @param error the error
     */
    public final void setError(Throwable error) {
        setVisibility(View.VISIBLE);

        int state;

        // Subclasses match as well, so a NumberFormatException counts as map missing, and a
        // SocketTimeoutException, being an IOException, counts as connection failed.
        if (error instanceof IllegalArgumentException) {
            state = 9 /* map missing */;
        } else if (error instanceof NetworkErrorException) {
            // NetworkErrorException is split by connectivity at the moment of the call: with a
            // network available the code is 11, without one it is 10.
            if (NetworkUtils.isNetworkAvailable()) {
                state = 11 /* connection failed */;
            } else {
                state = 10 /* no network */;
            }
        } else if (error instanceof IOException) {
            state = 11 /* connection failed */;
        } else {
            // Any other throwable, including runtime exceptions not caught above, becomes
            // technical fault.
            state = 12 /* technical fault */;
        }
        setState(state);
    }

    /**
     * Set up config to DeepMapEmptyView.
     * @param config the config
     * @param shouldShowLogo whether the compact message layout is used
     */
    public final void setup(
            DeepMapConfig config, boolean shouldShowLogo) {
        // config is assigned first because setupStates reads every title, message and button text
        // from it.
        this.config = config;
        setupStates(shouldShowLogo);
    }

    /**
     * get the button observable
     * @return observable
     */
    public final Observable<Integer> getButtonObservable() {
        // Returned as an Observable, so callers can subscribe but cannot push values.
        return buttonSubject;
    }

    /**
     * Has no members; its only instance is the static Companion field above.
     */
    public static final class Companion {
        private Companion() {}
    }
}
