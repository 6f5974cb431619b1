/*
 * Downloads a map archive named by the intent's ARCHIVE_URL extra into the external cache
 * directory and then unpacks it into the map cache path from DeepMap, all on the IntentService
 * worker thread. onHandleIntent drives the work: it prepares a notification builder, calls
 * download and then unzip, and posts an error notification if either throws an IOException.
 * download and unzip each derive the archive path from the URL on their own, so they find the same
 * file only while both use the same formula.
 */
package com.prisaza.dm.android.update;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import com.prisaza.dm.android.utils.Decompress;
import com.prisaza.dm.android.utils.DeepMap;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpdateService extends IntentService {
    public static final String ARCHIVE_URL = "ARCHIVE_URL";
    /**
     * A single fixed id, so each notify with it replaces the previous notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    public UpdateService() {
        super("UpdateMapService");
    }

    /**
     * Each child's delete fails while it is a non-empty directory, so the recursive call empties
     * it and then deletes it; plain files are removed by the first delete.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                child.delete();
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    private void download(String url) throws IOException {
        // The local name is the URL's last path segment, so a URL whose path ends in
        // /maps/city.zip is saved as <external cache dir>/city.zip, replacing any earlier file of
        // that name.
        String fileName = getExternalCacheDir() + File.separator +
                Uri.parse(url).getLastPathSegment();

        File archiveFile = new File(fileName);

        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        // The interceptor hands back the response rebuilt without changes.
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .build();
            }
        });
        Response response = client.newCall(request).execute();
        // Any non-2xx status throws, which onHandleIntent catches and reports.
        if (response.isSuccessful()) {
            BufferedSink sink = Okio.buffer(Okio.sink(archiveFile));
            sink.writeAll(response.body().source());
            sink.close();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    private void install() {

    }

    /**
     * Must build the same path as download, or it opens a file that does not exist.
     */
    private void unzip(String url) throws FileNotFoundException {
        String fileName = getExternalCacheDir() + File.separator +
                Uri.parse(url).getLastPathSegment();

        Decompress unzip = new Decompress(getBaseContext(),
                fileName,
                DeepMap.getMapCachePath(getBaseContext()));
        unzip.unzip();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(ARCHIVE_URL);
        // A missing or empty extra ends the call with no notification and no download.
        if (!TextUtils.isEmpty(url)) {
            try {
                mNotifyManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setContentTitle("Map Download ");
                mBuilder.setAutoCancel(true);
                mBuilder.setContentText(Uri.parse(url).getLastPathSegment());
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                // Order matters: unzip reads the file that download has just written, and a throw
                // from download skips unzip.
                download(url);
                unzip(url);
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing the progress with (0, 0, false) leaves a plain warning notification.
                mBuilder.setContentText("Download Error");
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
                mBuilder.setProgress(0, 0, false);
                mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }
    }
}
