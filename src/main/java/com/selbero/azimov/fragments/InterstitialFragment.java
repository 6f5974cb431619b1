/*
 * Builds its image view in code and chooses between a downloaded theme file and a bundled drawable
 * named in the settings. It reports the end of the interstitial to the hosting activity.
 */
package com.selbero.azimov.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.selbero.azimov.model.ResourceFinder;
import com.selbero.azimov.model.ThemeFiles;

import core.app.config.InterstitialConfig;

import java.io.File;

/**
 * The start-up interstitial picture: the event's theme file "interstitial" when the remote
 * picture is on, else the drawable the settings name. A tap ends it early.
 */
public class InterstitialFragment extends Fragment {
    public interface Callback {
        void onInterstitialFinished();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The remote file is looked up only when the remote picture is enabled, and a null result
        // from ThemeFiles also falls back to the drawable.
        File remote = InterstitialConfig.isRemoteImageEnabled() ? ThemeFiles.getFile("interstitial") : null;
        if (remote != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(remote.getPath()));
        } else {
            image.setImageResource(ResourceFinder.getIdentifier("drawable", InterstitialConfig.getDrawableName()));
        }
        image.setContentDescription(getString(com.selbero.azimov.R.string.interstitial_description));
        // A tap ends the interstitial by calling the host directly, so the hosting activity must
        // implement Callback or the cast throws.
        image.setOnClickListener(v -> ((Callback) requireActivity()).onInterstitialFinished());
        return image;
    }
}
