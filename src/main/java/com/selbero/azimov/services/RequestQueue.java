/*
 * Fetches a url over HttpURLConnection into memory or into a file, through one private loop that
 * copies the body and reports progress. get and the file download block the calling thread, so
 * callers run them on the network executor; enqueue hands a version check to that executor.
 */
package com.selbero.azimov.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's requests to its servers, run on the network threads.
 */
public class RequestQueue {
    /** Progress of a download, in percent. */
    public interface Progress {
        void onProgress(int percentage);
    }

    public static void enqueue(VersionCheckRequest request) {
        TaskExecutors.network().execute(request);
    }

    /**
     * @return the answer's body, or null when the server answers with an error status
     * @throws IOException when the server cannot be reached
     */
    public static String get(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return download(url, out, null) ? out.toString(StandardCharsets.UTF_8.name()) : null;
    }

    /** Downloads url into file; false when the server answers with an error status. */
    public static boolean download(String url, File file, Progress progress) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            return download(url, out, progress);
        }
    }

    private static boolean download(String url, OutputStream out, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 counts as a refusal, and no body is read. getResponseCode throws
            // IOException when the server cannot be reached, and the exception passes to the
            // caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and progress is then never reported.
            long length = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (progress != null && length > 0) {
                        // done is a long, so done * 100 cannot overflow. For 50,000 of 200,000
                        // bytes, this reports 25.
                        progress.onProgress((int) (done * 100 / length));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
