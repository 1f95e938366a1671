/*
 * Runs as a foreground service that polls DownloadManager once a second on the main thread.
 * onStartCommand stores the caller's ResultReceiver, posts the ongoing notification and restarts
 * the polling loop. statusUpdate calls sendDownloadStatus and reschedules itself only while that
 * returns true. Otherwise it stops the service. reportedFailures lives as long as the service
 * instance, so each failed download is reported at most once per instance.
 */
package com.lanrizo.theorytest.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrizo.theorytest.auxiliary.AppHelper;

import java.util.HashSet;

/**
 * Follows the video zip downloads whose DownloadManager ids are in the prefs (index 0: combined zip,
 * 1: CGI extra zip) while one of them is active. Every second it sends their state as the local
 * broadcast "update_download_status_action"; a failed download is reported once to the receiver
 * with code 403 and its "videos_type".
 */
public class DownloadService extends Service {

    private static final int NOTIFICATION_ID = 7587;
    /**
     * The array index is the "videos_type" sent with a failure report, so the order of these keys
     * fixes those values: 0 for the first key, 1 for the second.
     */
    private static final String[] DOWNLOAD_ID_KEYS = {"all_videos_downloading_id", "cgi_extra_videos_downloading_id"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set.add returns false for an id already present, which keeps a failure from being sent every
     * second.
     */
    private final HashSet<Long> reportedFailures = new HashSet<>();
    private ResultReceiver resultReceiver;

    private final Runnable statusUpdate = new Runnable() {
        @Override
        public void run() {
            if (sendDownloadStatus()) {
                handler.postDelayed(this, 1000);
            } else {
                stopSelf();
            }
        }
    };

    public static Intent createIntent(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("result_receiver", resultReceiver);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When an intent arrives, the receiver is replaced, even by null if the extra is absent. A
        // null intent keeps the previous receiver.
        if (intent != null) {
            resultReceiver = intent.getParcelableExtra("result_receiver");
        }

        // On API 26 and later a notification needs an existing channel, so the channels are
        // created before the builder uses the low-importance one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppHelper.createNotificationChannels(this);
        }
        Notification notification = new NotificationCompat.Builder(this, "com.lanrizo.theorytest.moto.LOW_IMPORTANCE_CHANNEL_ID")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading videos")
                .setOngoing(true)
                .build();
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        // Removing any pending callback first keeps repeated starts from running two polling loops
        // at once. The post then polls immediately instead of after a second.
        handler.removeCallbacks(statusUpdate);
        handler.post(statusUpdate);
        // If the process is killed, the system does not recreate the service, so the caller has to
        // start it again.
        return START_NOT_STICKY;
    }

    /**
     * Returns true while one of the downloads is pending, running or paused.
     */
    private boolean sendDownloadStatus() {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        boolean active = false;

        for (int videosType = 0; videosType < DOWNLOAD_ID_KEYS.length; videosType++) {
            // -1 is the default for a missing key, and any negative id is skipped.
            long downloadId = prefs.getLong(DOWNLOAD_ID_KEYS[videosType], -1);
            if (downloadId < 0) {
                continue;
            }
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor == null) {
                continue;
            }
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                boolean inProgress = status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED;
                // Example: RUNNING with total -1 keeps the loop alive but sends no broadcast.
                // SUCCESSFUL sends one broadcast and leaves active false unless the other download
                // is still going.
                active |= inProgress || status == DownloadManager.STATUS_PENDING;

                // a percentage needs the total size, which is -1 until the server gives it
                if (!inProgress || total > 0) {
                    Intent update = new Intent("update_download_status_action");
                    update.putExtra("download_id", downloadId);
                    update.putExtra("download_status", status);
                    // Byte counts are narrowed to int, so values above Integer.MAX_VALUE wrap.
                    update.putExtra("bytes_downloaded_so_far", (int) soFar);
                    update.putExtra("total_size_bytes", (int) total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(update);
                }

                // The id is recorded even when no receiver is set. A receiver supplied by a later
                // start is then never told of that failure.
                if (status == DownloadManager.STATUS_FAILED && reportedFailures.add(downloadId) && resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putInt("videos_type", videosType);
                    resultReceiver.send(403, resultData);
                }
            }
            // The cursor is closed whether or not it had a row.
            cursor.close();
        }
        return active;
    }

    @Override
    public void onDestroy() {
        // Removing the callback ends the polling loop, so the Runnable does not run after the
        // service is destroyed.
        handler.removeCallbacks(statusUpdate);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so the service can only be started.
        return null;
    }
}
