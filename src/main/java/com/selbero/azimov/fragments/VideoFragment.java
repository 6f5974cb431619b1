/*
 * Each view gets a SurfaceView and a fresh MediaPlayer, which prepares the video asynchronously
 * and starts it when ready. The surface callback hands the player its display once the surface
 * exists, and onDestroyView releases the player, so each view has exactly one player.
 */
package com.selbero.azimov.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.selbero.azimov.util.Logger;

import core.app.config.InterstitialConfig;

import java.io.IOException;

/**
 * Plays the start-up video (the settings' interstitial_video_url) once; its end, or an error
 * that stops it, goes to the host's MediaPlayer.OnCompletionListener when the host is one (the
 * Loader; NavActivity shows it for a "video" link and has none).
 */
public class VideoFragment extends Fragment implements SurfaceHolder.Callback {
    private MediaPlayer player;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView surface = new SurfaceView(inflater.getContext());
        surface.getHolder().addCallback(this);
        player = new MediaPlayer();
        MediaPlayer.OnCompletionListener host = requireActivity() instanceof MediaPlayer.OnCompletionListener
                ? (MediaPlayer.OnCompletionListener) requireActivity() : mediaPlayer -> { };
        player.setOnCompletionListener(host);
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(requireContext(), Uri.parse(InterstitialConfig.getVideoUrl()));
            player.prepareAsync();
        } catch (IOException e) {
            Logger.error("VideoFragment", "cannot play the video", e);
            // A source that cannot be opened reports completion at once, during onCreateView, so
            // the host moves on without waiting for playback.
            host.onCompletion(player);
        }
        return surface;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Because preparation is asynchronous, playback may begin before this runs; the display is
        // attached whenever the surface arrives.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        player.release();
    }
}
