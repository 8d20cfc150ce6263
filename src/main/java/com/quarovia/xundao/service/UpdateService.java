/*
 * Downloads an APK and hands it to the system installer while keeping one notification up to date.
 * Updater.start puts the address in the "url" extra, and onStartCommand posts an indeterminate
 * notification and starts a worker thread running download. download writes the response to
 * update.apk in the cache dir and refreshes the notification on each whole-percent change, then
 * posts finish to the main looper. finish either opens the installer on a FileProvider URI or
 * shows the error text, and it stops the service with the startId it was given. The builder and
 * manager are passed along this chain and are used by one thread at a time.
 */
package com.quarovia.xundao.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.quarovia.xundao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK from the given address, shows the progress in a notification, then opens
 * the installer on it.
 */
public class UpdateService extends Service {
    /**
     * Channel id for Android O and later; created on every start, which leaves an existing channel
     * in place.
     */
    private static final String CHANNEL_ID = "update";
    /**
     * One fixed id, so every notify call replaces the same notification rather than adding a new
     * one.
     */
    private static final int NOTIFICATION_ID = 36;

    public static class Updater {
        private final String url;

        /**
         * Only reachable through create, which just wraps the address.
         */
        private Updater(String url) {
            this.url = url;
        }

        public static Updater create(String url) {
            return new Updater(url);
        }

        public void start(Context context) {
            context.startService(new Intent(context, UpdateService.class).putExtra("url", url));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.update_app_model_prepare))
                .setProgress(100, 0, true)
                .setOnlyAlertOnce(true);
        manager.notify(NOTIFICATION_ID, builder.build());
        // Network I/O runs off the main thread. startId travels along so that stopSelf(startId) in
        // finish does not stop a newer start.
        new Thread(() -> download(url, builder, manager, startId)).start();
        // The system will not recreate the service after killing it, so an interrupted download is
        // simply lost.
        return START_NOT_STICKY;
    }

    private void download(String url, NotificationCompat.Builder builder, NotificationManager manager, int startId) {
        File apk = new File(getCacheDir(), "update.apk");
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // -1 when the server sends no length; percent then stays 0 and the bar stays
            // indeterminate.
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                int count, shown = -1;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    read += count;
                    // read is a long so read * 100 cannot overflow. Example: length 2,000,000 and
                    // read 500,000 give 25.
                    int percent = length > 0 ? (int) (read * 100 / length) : 0;
                    // Notifies only when the whole percent changes, at most 101 times, instead of
                    // once per 8 KB buffer.
                    if (percent != shown) {
                        shown = percent;
                        builder.setProgress(100, percent, length <= 0)
                                .setContentText(getString(R.string.update_app_model_progress, percent));
                        manager.notify(NOTIFICATION_ID, builder.build());
                    }
                }
            }
            // Reached only after try-with-resources has closed both streams, so an error while
            // closing also counts as failure.
            done = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The lambda needs an effectively final copy of done.
        boolean success = done;
        // finish runs on the main thread, where startActivity and stopSelf are called.
        new Handler(Looper.getMainLooper()).post(() -> finish(success, apk, builder, manager, startId));
    }

    private void finish(boolean success, File apk, NotificationCompat.Builder builder, NotificationManager manager, int startId) {
        // Zero maximum removes the bar; auto-cancel lets a tap dismiss the notification.
        builder.setProgress(0, 0, false).setAutoCancel(true);
        if (success) {
            // The authority must match the FileProvider that the manifest declares, and its paths
            // must cover the cache dir, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            builder.setContentText(getString(R.string.update_app_model_success))
                    .setContentIntent(PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_IMMUTABLE));
            startActivity(install);
        } else {
            builder.setContentText(getString(R.string.update_app_model_error));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
        // Only stops the service if startId is still the latest start request.
        stopSelf(startId);
    }
}
