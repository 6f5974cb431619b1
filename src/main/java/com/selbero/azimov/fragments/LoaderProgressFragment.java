/*
 * Shows the bundled loader_progress layout and declares the callback the Loader's steps use to ask
 * for a security update.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.selbero.azimov.R;

/**
 * The Loader's progress screen, shown while the app loads.
 */
public class LoaderProgressFragment extends Fragment {
    /** What the loading steps behind this screen may ask of its host. */
    public interface Callback {
        void onSecurityUpdateRequired();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.loader_progress, container, false);
    }
}
