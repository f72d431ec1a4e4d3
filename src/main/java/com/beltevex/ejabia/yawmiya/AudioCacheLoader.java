package com.beltevex.ejabia.yawmiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService under the
 * file's name, then broadcasts LOADED; FILE_NOT_FOUND for a missing file, ERROR for an unreadable
 * one. Each broadcast carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
    String result;
    try {
      InputStream in = openFileInput(filename);
      try {
        AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
      } finally {
        in.close();
      }
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME", filename);
    broadcast.putExtra("com.beltevex.ejabia.yawmiya.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
