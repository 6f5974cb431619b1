/*
 * A non-cancellable alert whose message travels in the fragment arguments. Its two buttons either
 * restart the download with the host as listener or close the host.
 */
package com.selbero.azimov.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selbero.azimov.R;
import com.selbero.azimov.model.DatabaseManager;

/**
 * Tells the user that the event's data needs a connection to download: "try again" downloads
 * again for the host, "quit" closes the host.
 */
public class NetworkDownloadDialog extends DialogFragment {
    /** The host: the database listener the download is tried again for. */
    public interface Callback extends DatabaseManager.Listener {
    }

    public static NetworkDownloadDialog newInstance(String message) {
        NetworkDownloadDialog dialog = new NetworkDownloadDialog();
        Bundle arguments = new Bundle();
        // Kept in the arguments so the message returns when the framework recreates the dialog.
        arguments.putString("message", message);
        dialog.setArguments(arguments);
        // Back presses and outside taps cannot dismiss it, so the user must pick a button.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement Callback, or the cast throws when try again is tapped.
        // The application context is passed because the download goes on after this dialog is
        // gone.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.internet_connection_required_schedule_try_again, (dialog, which) ->
                        DatabaseManager.download(requireContext().getApplicationContext(), (Callback) requireActivity()))
                .setNegativeButton(R.string.internet_connection_required_schedule_quit, (dialog, which) ->
                        requireActivity().finish())
                .create();
    }
}
