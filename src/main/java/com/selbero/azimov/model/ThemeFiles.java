/*
 * Fetches the theme files listed in CachedFileMap and resolves a name to its local file. download
 * takes the map on the calling thread, then works on a network thread. There it skips files
 * already present, fetches the rest and reports every name whose file is now on the device.
 */
package com.selbero.azimov.model;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.services.RequestQueue;
import com.selbero.azimov.services.TaskExecutors;
import com.selbero.azimov.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The event's theme files (pictures, styles), listed in its database and fetched from the
 * event server into the app's files.
 */
public class ThemeFiles {
    public interface Callback {
        void onDownloaded(List<String> names);
    }

    /** Fetches the theme files not on the device yet, then calls back with the names now there. */
    public static void download(Callback callback) {
        Map<String, String> files = CachedFileMap.getInstance().getAll();
        TaskExecutors.network().execute(() -> {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, String> entry : files.entrySet()) {
                // Each value holds the server path and the local path on separate lines. The
                // server path is appended to theme_url, and the local path names the target file.
                String[] paths = entry.getValue().split("\n");
                File file = new File(paths[1]);
                try {
                    file.getParentFile().mkdirs();
                    if (file.exists() || RequestQueue.download(AppSetup.getUrl("theme_url") + paths[0], file, null)) {
                        names.add(entry.getKey());
                    }
                } catch (IOException e) {
                    Logger.error("ThemeFiles", "cannot fetch " + paths[0], e);
                }
            }
            // The callback runs on the network thread, not the main thread.
            callback.onDownloaded(names);
        });
    }

    /** @return the theme file's local file, or null when it is not on the device */
    public static File getFile(String name) {
        File file = CachedFileMap.getInstance().getFile(name);
        return file != null && file.exists() ? file : null;
    }
}
