/*
 * Writes the map AudioCacheService holds under the FILENAME extra into the app-private file of
 * that name. It runs as a foreground service for the whole write, sharing its notification with
 * AudioCacheUpdater, and reports the outcome as a local broadcast.
 */
package com.beltevex.ejabia.yawmiya;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file, in the
 * foreground, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * AudioCacheUpdater calls startForeground with this same id and notification, so both services
   * show as one entry.
   */
  static final int NOTIFICATION_ID = 2;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification of a cache service started with startForegroundService, in the channel of
   * AudioCacheService's download notification.
   */
  static Notification foregroundNotification(Context context) {
    // Notification channels exist only from Android O; making a channel whose id already exists
    // does not fail, so this runs on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel("audio_cache",
          context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_saving_cache))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .build();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    // Called before any file work so the service is in the foreground from the start, as a service
    // started with startForegroundService must be.
    startForeground(NOTIFICATION_ID, foregroundNotification(this));
    String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(filename);
    // Starts as ERROR so that when no map is registered under the filename, the broadcast still
    // goes out as ERROR.
    String result = "ERROR";
    if (map != null) {
      try {
        // MODE_PRIVATE replaces any earlier contents of the file.
        OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
          map.write(out);
        } finally {
          // Closing in finally releases the stream even when the write throws; an IOException from
          // close also ends in ERROR.
          out.close();
        }
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    // The action ends with the result, for example the prefix followed by "SAVED".
    Intent broadcast = new Intent("com.beltevex.ejabia.yawmiya.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    // Passing true also removes the notification.
    stopForeground(true);
  }
}
