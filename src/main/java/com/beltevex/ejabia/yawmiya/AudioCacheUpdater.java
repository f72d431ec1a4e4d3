package com.beltevex.ejabia.yawmiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished under another cache file in that file: in its map (the one
 * registered with AudioCacheService, else the one read from the file) KEY becomes cached at PATH
 * as DOWNLOADED, and the file is written. Then SAVED is broadcast with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ((intent == null) || !"com.beltevex.ejabia.yawmiya.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.KEY");
    String path = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.PATH");
    Intent broadcast = new Intent();
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.beltevex.ejabia.yawmiya.extra.KEY", key);
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) {
        map = read(filename);
      }
      map.setFilePath(key, path);
      map.setCached(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      OutputStream out = openFileOutput(filename, MODE_PRIVATE);
      try {
        map.write(out);
      } finally {
        out.close();
      }
      broadcast.setAction("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.SAVED");
      broadcast.putExtra("com.beltevex.ejabia.yawmiya.extra.PATH", path);
      broadcast.putExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY",
          intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY", false));
      broadcast.putExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY_INTENT",
          (android.os.Parcelable) intent.getParcelableExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY_INTENT"));
    } catch (IOException e) {
      broadcast.setAction("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.ERROR");
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }

  /** The map in the file; an empty one when there is no file yet. */
  private AudioCacheMap read(String filename) throws IOException {
    try {
      InputStream in = openFileInput(filename);
      try {
        return AudioCacheMap.read(in);
      } finally {
        in.close();
      }
    } catch (FileNotFoundException e) {
      return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    }
  }
}
