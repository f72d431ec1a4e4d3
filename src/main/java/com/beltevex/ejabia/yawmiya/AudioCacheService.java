/*
 * Keeps an in-memory map of audio download items for the current cache file name. It drives
 * separate downloader, loader, saver and updater services through intents. It listens for their
 * local broadcasts to update item status, the download notification and foreground state, and
 * re-broadcasts the results to the app. The state shared across these paths is a static registry
 * of maps keyed by file name, the current map and name, the names being loaded and saved, the set
 * of pending download URLs and a foreground counter. onCreate must run first, because it sets up
 * the broadcast manager and receivers that every path uses. Each download begun by download()
 * raises the counter, and each finished, cancelled or failed pending URL lowers it; at zero the
 * map is saved if it changed and foreground ends.
 */
package com.beltevex.ejabia.yawmiya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheService {
  /**
   * Capacity argument passed to every AudioCacheMap constructed in this service.
   */
  static int defaultCacheSize() {
    return (1024);
  }
  
  /**
   * Registry of maps by cache file name, created lazily by registerCache. Being static, it holds
   * maps across service instances within the process, and getCache reads it without a service. A
   * ConcurrentHashMap cannot hold null, which is why registerCache removes the entry when given a
   * null map.
   */
  private static Map<String,AudioCacheMap> cacheMaps;
  
  
  /**
   * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them may
   * run before onCreate.
   */
  android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  
  /**
   * Set only when the saver reports SAVED for the name being saved. hasPendingChanges compares it
   * with lastChangeTime.
   */
  private long lastSaveTime;
  /**
   * Bumped by every status change reported through statusListener and by each applied load, so the
   * next saveCurrentCache writes the map.
   */
  private long lastChangeTime;
  /**
   * Given to every map this service creates or adopts. A successful delete becomes a DELETED
   * broadcast. A failed one becomes an ERROR broadcast with a message that names the path.
   */
  private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
    @Override
    public void onDeleteResult(String url, String path, boolean result) {
      if (result) {
        broadcastDeleted(url,path);
      }else {
        broadcastErrorMessage(url,getString(R.string.unable_to_delete_file,path));
      }
    }
  };
  /**
   * Starting map before onCreate. onCreate replaces it when it is null or the EMPTY map, and
   * attaches statusListener.
   */
  private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
  /**
   * Optional extra listener. statusListener calls it after sending the STATUS_CHANGE broadcast,
   * and skips it when it is null.
   */
  private StatusListener listener;
  /**
   * URLs of downloads started by download() or reported as DOWNLOADING, and not yet ended. Every
   * removal site sets the set back to null once it is empty, so code reads it through isPending,
   * which handles null.
   */
  private Set<String> pendingDownloads;
  
  
  /**
   * Empty until the first setCurrentFilename. While it is empty, registerCache and startSaver
   * ignore it, so the current map is neither registered nor saved.
   */
  private String  currentFilename = "";
  @Override
  public void setCurrentFilename(String filename) {
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFilename)) {
          return;
        }
        if ((currentFilename == null) || (currentFilename.length() <= 0)) {
          switchCache(filename,true);
          return;
        }
        // Registering first keeps the old map reachable through getCache("a") after switchCache
        // replaces the cache field.
        registerCache(currentFilename,cache);
        saveCache(currentFilename);
      }
      switchCache(filename,false);
    }
  }
  
  /**
   * Cleared by startLoader and by a matching plain LOADED. When it is non-empty as a save ends,
   * the saver receiver starts its load at that point.
   */
  private String pendingFilename = "";
  
  /**
   * When no map is registered under the name, a fresh empty map becomes current and is registered,
   * and a load is started. The LOADED broadcast later calls this again with merge set. When a map
   * is already registered, it is adopted and the listeners are moved onto it. With merge set, it
   * receives the current map's items, and when none is registered the current map is kept and
   * registered in place of a fresh one, so that its items reach the loaded map.
   */
  private void switchCache(String filename, boolean merge) {
    AudioCacheMap otherCache = getCache(filename);
    if (otherCache == null) {
      // With merge and an existing map, the current map itself is registered under the new name,
      // so its items are still there when the loaded data arrives.
      if (!merge || (cache == null)) {
        cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
      }
      cache.statusListener = statusListener;
      registerCache(filename,cache);
      // startLoader skips this if the same name is already loading.
      startLoader(filename);
    }else {
      // Listeners are re-attached because onDestroy clears them on the then-current map, and a
      // registry map can outlive that service instance.
      otherCache.deleteListener = deleteListener;
      otherCache.statusListener = statusListener;
      if (merge) {
        // Guards against merging a map into itself when the current map is the one registered
        // under this name.
        if ((cache!=null) && (otherCache != cache)) {
          otherCache.merge(cache);
        }
      }
      cache = otherCache;
    }
    currentFilename = filename;
  }
  
  /**
   * Saves only when a change is newer than the last confirmed save. startSaver also skips when
   * this name's save is already running or the name is empty.
   */
  private void saveCurrentCache() {
    if (hasPendingChanges()) {
      startSaver(currentFilename,cache);
    }
  }
    
  /**
   * Built once and reused, so content text and progress set for one notification stay on the
   * builder until they are overwritten.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  
    
    /**
     * Applies downloader events to the current map. An event counts as active when its
     * AUDIO_CACHE_FILENAME extra equals the current name. An event from another file is still
     * applied when the current map already holds that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a" is current, and the user then switches to "b".
            // Its DOWNLOADED carries "a", so isActive is false. Unless b's map holds the URL, only
            // the updater path further down handles it.
            boolean isActive = ((audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename)));
            
            if ("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isActive || cache.hasItem(url)) {
                        String file = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH");
                        cache.setStatus(url,CacheItem.Status.DOWNLOADING);
                        // Also marking the URL pending here means its later DOWNLOADED, CANCELLED
                        // or ERROR lowers the foreground counter.
                        addPendingDownload(url);
                        broadcastDownloading(url,file);
                    }
                }
            }
          
            // This starts a separate if/else chain from the DOWNLOADING check. The actions differ,
            // so at most one branch runs per broadcast.
            if ("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isActive || cache.hasItem(url)) {
                      String file = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH");
                      cache.setCached(url,true);
                      cache.setStatus(url,CacheItem.Status.DOWNLOADED);
                      boolean doAutoplay = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY",false);
                      // The autoplay PendingIntent is sent once the file is in place. If it has
                      // been cancelled, the exception is ignored and handling goes on.
                      if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                          try {
                            autoplayIntent.send();
                          } catch (PendingIntent.CanceledException e) {
                          }
                        }
                      }
                      // Read before the URL is removed from the set below, because after removal
                      // isPending(url) would return false.
                      boolean isPending = (isActive || isPending(url));
                      if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                          pendingDownloads = null;
                        }
                      }
                      broadcastDownloaded(url,file);
                      // The counter is clamped at zero. At zero the map is saved if it changed,
                      // and stopForeground(true) also removes the notification.
                      if (isPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                          foregroundCount = 0;
                          saveCurrentCache();
                          stopForeground(true);
                        }
                      }
                    }
                  // This check sits outside the hasItem test. A non-current event therefore starts
                  // the updater even when the current map also held the URL and was updated above.
                  if (!isActive) {
                    String file = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH");
                    // All three of cache file name, URL and target path must be non-empty for the
                    // updater to start.
                    if ((audioCacheFilename!=null) && (!audioCacheFilename.isEmpty()) &&
                        (url != null) && (!url.isEmpty()) &&
                        (file != null) && (!file.isEmpty())) {
                      // Start the updater...
                      Intent updaterIntent = new Intent("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.action.SET_DOWNLOADED",null, AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
                      // All downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
                      // first. The updater's own KEY, PATH and file name extras are then added on
                      // top.
                      updaterIntent.putExtras(intent.getExtras());
                      updaterIntent.putExtra("com.beltevex.ejabia.yawmiya.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                      updaterIntent.putExtra("com.beltevex.ejabia.yawmiya.extra.KEY", url);
                      updaterIntent.putExtra("com.beltevex.ejabia.yawmiya.extra.PATH", file);
                      // ContextCompat starts it as a foreground service on API 26 and above, and
                      // as a plain service below that.
                      android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                  }
                }
                
            } else if ("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isActive || cache.hasItem(url)) {
                      long progressBytes = intent.getLongExtra("com.beltevex.ejabia.yawmiya.extra.PROGRESS_BYTES",0);
                      long totalBytes = intent.getLongExtra("com.beltevex.ejabia.yawmiya.extra.TOTAL_BYTES",0);
                      String file = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH");
                      // Shows only the last path segment. "/data/x/abc.mp3" gives "abc.mp3",
                      // "dir\b.mp3" with no '/' falls back to '\\' and gives "b.mp3", and a name
                      // with no separator is shown whole. A null path shows an empty text.
                      String content = "";
                      if (file != null) {
                        content = file;
                        int spos = content.lastIndexOf('/');
                        if (spos < 0) {
                          spos = content.lastIndexOf('\\');
                        }
                        if (spos >= 0) {
                          content = content.substring(spos + 1);
                        }
                      }
                      Notification notification =
                          getNotificationBuilder()
                              .setContentText(content)
                              .setProgress((int) totalBytes, (int) progressBytes, false)
                              .build();

                       // This uses the same id as startForeground, so it updates the foreground
                       // notification in place instead of adding another one.
                       notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isActive || cache.hasItem(url)) {
                      // The status changes for any cancel of a known URL. The counter only drops
                      // when the event is active or the URL is pending, and the clamp stops an
                      // unmatched drop from going below zero.
                      cache.setStatus(url,CacheItem.Status.CANCELLED);
                      if (isActive || isPending(url)) {
                        if (pendingDownloads != null) {
                          pendingDownloads.remove(url);
                          if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                          }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                          foregroundCount = 0;
                          saveCurrentCache();
                          stopForeground(true);
                        }
                      }
                    }
                }
            } else if ("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isActive || cache.hasItem(url)) {
                        cache.setStatus(url,CacheItem.Status.ERROR);
                        // A non-empty downloader message is re-broadcast in the FILE extra,
                        // whereas broadcastErrorMessage puts its text in ERROR_MESSAGE. Without a
                        // message, broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                          Intent errorIntent = new Intent();
                          errorIntent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.ERROR");
                          errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          errorIntent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILE",errorMessage);
                          localBroadcastManager.sendBroadcast(errorIntent);
                        }else {
                          broadcastError();
                        }
                        if ((isActive || isPending(url))) {
                          if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                              pendingDownloads = null;
                            }
                          }
                          foregroundCount--;
                          if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                          }
                        }
                    }
                }
            }
        }
    }
    
    private FileDownloaderReceiver downloaderReceiver;
    
    
    /**
     * Only outcomes for savingFilename are handled, and results for any other name are ignored.
     * Each of the three outcomes clears savingFilename, so a later save of the same name can
     * start, and starts any deferred load. Only SAVED moves lastSaveTime, so after CANCELLED or
     * ERROR hasPendingChanges stays true and the next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.beltevex.ejabia.yawmiya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          if ((filename != null) && (filename.equals(savingFilename))) {// Broadcast that the cache has been saved...
            lastSaveTime = System.currentTimeMillis();
            broadcastSaved(filename);
            savingFilename = "";
            if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
              startLoader(pendingFilename);
              pendingFilename = "";
            }
          }
        } else if ("com.beltevex.ejabia.yawmiya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          if ((filename != null) && (filename.equals(savingFilename))) {
            broadcastCancelled(filename);
            savingFilename = "";
            if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
              startLoader(pendingFilename);
              pendingFilename = "";
            }
          }
        }else if ("com.beltevex.ejabia.yawmiya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          if ((filename != null) && (filename.equals(savingFilename))) {
          broadcastError();
          savingFilename = "";
          if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
          }
        }
        
      }
    }
    
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or "". It is null only before onCreate, which equals(null) in
     * startSaver treats as "no save running".
     */
    private String  savingFilename;
    
    /**
     * The intent carries only the file name, and the map itself is put in the static registry
     * under that name first. Starting a save for a different name replaces savingFilename, so the
     * earlier save's completion broadcast is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
      if ((filename != null) && (filename.length() > 0) &&
          (map != null) && (!filename.equals(savingFilename))) {
        Intent saverIntent = new Intent(this,AudioCacheSaver.class);
        registerCache(filename,map);
        saverIntent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME", filename);
        savingFilename = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
      }
    }
    
    
    /**
     * Handles loader results. A plain load applies to the current name. A MERGE_AND_DELETE load,
     * started by loadIfNotFound, folds another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          if ((filename != null) && (filename.length() > 0)) {
            boolean mergeAndDelete = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.MERGE_AND_DELETE",false);
            // Example: "b" is current and loadIfNotFound("a") ran. Once a map is registered under
            // "a", it takes b's items, becomes current and is registered under "b". File "a" is
            // then deleted, marked not found and dropped from the registry. If nothing is
            // registered under "a" when this arrives, the broadcast does nothing.
            if (mergeAndDelete) {
              if (filename.length() > 0) {
                if (!filename.equals(currentFilename)) {
                  AudioCacheMap otherCache = getCache(filename);
                  if (otherCache != null) {
                    otherCache.deleteListener = deleteListener;
                    otherCache.statusListener = statusListener;
                    // Merge the new stuff with the current cache...
                    if ((otherCache !=cache) && (cache != null)) {
                      otherCache.merge(cache);
                    }
                    // Switch to the new cache.
                    cache = otherCache;
                    // The absorbed map now stands under the current name, so saving "b" writes the
                    // merged items. With no current name, registerCache ignores the call.
                    registerCache(currentFilename, cache);
                    // Delete the file...
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                      }).execute(path);
                      
                    }
                    // Marking the file not found makes loadIfNotFound skip it from now on, so the
                    // merge is not repeated.
                    markNotFound(AudioCacheService.this,filename);
                    if (cacheMaps != null) {
                      cacheMaps.remove(filename);
                    }
                    // Marks the merged map as changed, so the next saveCurrentCache writes it
                    // under the current name.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                  }
                }
              }
            } else {
              // A plain load is applied only if it is for the current file. A load that finishes
              // after the user has switched files is not applied; it only ends the pending load.
              if (filename.equals(currentFilename)) {
                // Here filename is the current name. If the loader registered a map, the current
                // items are merged into it and it becomes current; otherwise the current map is
                // kept and registered.
                switchCache(filename,true);
                if (filename.equals(pendingFilename)) {
                  pendingFilename = "";
                }
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                // loadingFilename is cleared for any load of the current name, not only the one
                // startLoader recorded.
                loadingFilename = "";
              } else if (filename.equals(loadingFilename)) {
                loadingFilename = "";
              }
            }
          }
        } else if ("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          // Only a cancel of the load in progress is reported. Other names are ignored.
          if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastCancelled(filename);
            loadingFilename = "";
          }
        }else if ("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          boolean mergeAndDelete = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.MERGE_AND_DELETE",false);
          // A missing file for a merge load is recorded so loadIfNotFound does not retry it.
          // markNotFound ignores a null or empty name.
          if (mergeAndDelete) {
            // Just mark it as not found.
            markNotFound(AudioCacheService.this,filename);
          }else if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastError();
            loadingFilename = "";
          }
        }else if ("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          boolean mergeAndDelete = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.MERGE_AND_DELETE",false);
          // A merge-load error is not reported and changes no state. A plain-load error is
          // reported only for the load in progress.
          if (mergeAndDelete) {
          }else if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
    
    private AudioCacheLoaderReceiver  loaderReceiver;
    /**
     * Name of the load in progress, or "". startLoader skips a second request for the same name
     * while this holds it.
     */
    private String  loadingFilename;
  
  /**
   * Attached to the current map and to each map adopted later. Each change stamps lastChangeTime,
   * so hasPendingChanges turns true. It then broadcasts STATUS_CHANGE with the status name as a
   * string and the URL in the FILE extra.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String url, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      // Broadcast
      Intent intent = new Intent();
      intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.beltevex.ejabia.yawmiya.extra.STATUS",status.name());
      intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILE",url);
      localBroadcastManager.sendBroadcast(intent);
      // If there is a listener registered, call its handler as well.
      if (listener != null) {
        listener.onStatusChanged(url,status);
      }
    }
  };
  
  /**
   * Starts AudioCacheLoader as a plain service. Null, empty or already-loading names are skipped.
   * Recording loadingFilename lets the receiver match later CANCELLED, FILE_NOT_FOUND and ERROR
   * results to this load.
   */
  void startLoader(String filename) {
      if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME", filename);
          loadingFilename = filename;
          startService(intent);
          if (filename.equals(pendingFilename)) {
              pendingFilename = "";
          }
      }
  }
  
  /**
   * Count of downloads begun by download() whose end has not been handled. Each start calls
   * startForeground again with the same id, replacing the current notification.
   */
  private int foregroundCount;
  private void startForegroundWith(Notification notification)
  {
      foregroundCount++;
      startForeground(R.id.audio_download_notification, notification);
  }
  
  @Override
  public boolean downloadFile(String url)
  {
      return (download(url,false,false,null));
  }
  
    /**
     * Returns true when a network is available and the URL is marked cached, even if the path is
     * empty or the delete is still running. The real outcome arrives later as a DELETED or ERROR
     * broadcast. If the file is already gone, the item is only reset to not cached and READY, with
     * no broadcast from here. Returns false with no network or no such cached item.
     */
    public boolean deleteCachedFile(String url)
    {
        if ((cache != null) && (url != null) && (url.length() > 0))
        {
            if (NetworkUtils.isNetworkAvailable())
            {
                if (cache.isCached(url)) {
                  String file = cache.getFilePath(url);
                  if ((file != null) && (file.length() > 0)) {
                    File f = new File(file);
                    if (f.exists()) {
                      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                          if (success) {
                            cache.setCached(url, false);
                            cache.setStatus(url,CacheItem.Status.READY);
                            broadcastDeleted(url,file);
                          } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, file));
                          }
                        }
                      }).execute(file);
                    }else {
                      cache.setCached(url, false);
                      cache.setStatus(url,CacheItem.Status.READY);
                    }
                  }
                  return true;
                }
            }
        }
        return (false);
    }
    
  /**
   * ArraySet ignores duplicates, so adding a URL twice leaves one entry.
   */
  private void addPendingDownload(String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new android.support.v4.util.ArraySet<>();
    }
    pendingDownloads.add(url);
  }
  /**
   * Returns true when the file is already pending, already cached or queued now; returns false on
   * empty input, with no map, or with no network. A URL already pending returns at once, without a
   * second start and without raising the counter. Example: with overwrite false and a cached file
   * on disk, the item turns READY and ALREADY_IN_CACHE is sent with no network use.
   */
  public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(url)) {
          return (true);
        }

        if ((cache != null) && (url != null) && (url.length() > 0))
        {
            if ((!overwrite) && (cache.isCached(url)))
            {
                String cachedPath = cache.getFilePath(url);
                if (new File(cachedPath).exists())
                {
                    cache.setStatus(url,CacheItem.Status.READY);
                    broadcastAlreadyInCache(url,cachedPath);
                    return (true);
                }
            }

            if (NetworkUtils.isNetworkAvailable())
            {
                // Foreground starts only for a download that is queued, whose end lowers the count.
                Notification notification =
                    getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundWith(notification);
                cache.setStatus(url,CacheItem.Status.QUEUED);
                // The map's directory is created before the target path is generated and stored,
                // and the downloader is started only after that.
                new File(cache.getDirectory()).mkdirs();
                
                String toPath = cache.createFilePath(url);
                
                cache.setFilePath(url,toPath);
                
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI", url);
                intent.putExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.beltevex.ejabia.yawmiya.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY",autoplay);
                // Tags the download with the current name, so the receiver can tell whether a
                // later event belongs to the map that is current then.
                intent.putExtra("com.beltevex.ejabia.yawmiya.extra.AUDIO_CACHE_FILENAME",currentFilename);
                intent.putExtra("com.beltevex.ejabia.yawmiya.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null) {
                  intent.putExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY_INTENT",autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite parameter only decides
                // whether the cached-file check above is skipped.
                intent.putExtra("com.beltevex.ejabia.yawmiya.extra.OVERWRITE", false);
                ArrayList<String>unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.beltevex.ejabia.yawmiya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPendingDownload(url);
                return (true);
            }
        }
        return (false);
    }

  /**
   * Only asks the downloader to cancel. The status change and the counter update come later
   * through its CANCELLED broadcast.
   */
  public void cancelDownload(String url) {
    if ((cache != null) && (url != null) && (url.length() > 0)) {
      CacheItem.Status status = cache.getStatus(url);
      // Only queued or running downloads can be cancelled.
      if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
        Intent intent = new Intent("com.beltevex.ejabia.yawmiya.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI", url);
        intent.putExtra("com.beltevex.ejabia.yawmiya.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.beltevex.ejabia.yawmiya.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind for later binds instead of onBind.
        return (true);
    }

    @Override
    public void onCreate()
    {
      super.onCreate();
      // Must come before anything that broadcasts or registers receivers.
      localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The user-visible name of the channel.
        CharSequence name = getString(R.string.audio_manager_notification_channel);

        NotificationChannel mChannel =
            new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        mChannel.setShowBadge(false);

        // Configure the notification channel.
        mChannel.enableLights(false);

        mChannel.enableVibration(false);

        notificationManager.createNotificationChannel(mChannel);
      }

      // Replaces the EMPTY map, so items are never written into it.
      if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
        cache = new AudioCacheMap(defaultCacheSize(),deleteListener);
      }
      
      cache.statusListener = statusListener;
      // Each receiver is registered once per instance with the local broadcast manager, so only
      // broadcasts from this process reach it. The filters require CATEGORY_DEFAULT, which the
      // helpers here also add to what they send.
      if (downloaderReceiver == null) {
        IntentFilter downloaderFilter = new IntentFilter("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.DOWNLOADED");
        downloaderFilter.addAction("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.DOWNLOADING");
        downloaderFilter.addAction("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.PROGRESS");
        downloaderFilter.addAction("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.CANCELLED");
        downloaderFilter.addAction("com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.ERROR");
        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        localBroadcastManager.registerReceiver(downloaderReceiver,downloaderFilter);
      }
      if (saverReceiver == null) {
        IntentFilter saverFilter = new IntentFilter("com.beltevex.ejabia.yawmiya.AudioCacheSaver.broadcast.SAVED");
        saverFilter.addAction("com.beltevex.ejabia.yawmiya.AudioCacheSaver.broadcast.CANCELLED");
        saverFilter.addAction("com.beltevex.ejabia.yawmiya.AudioCacheSaver.broadcast.ERROR");
        saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        localBroadcastManager.registerReceiver(saverReceiver,saverFilter);
        // Resetting the in-progress names lets the first save and load for any name start.
        savingFilename = "";
      }
      if (loaderReceiver == null) {
        IntentFilter loaderFilter = new IntentFilter("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.LOADED");
        loaderFilter.addAction("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        loaderFilter.addAction("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.CANCELLED");
        loaderFilter.addAction("com.beltevex.ejabia.yawmiya.AudioCacheLoader.broadcast.ERROR");
        loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFilename = "";
      }
      if (updaterReceiver == null) {
        IntentFilter updaterFilter = new IntentFilter("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.SAVED");
        updaterFilter.addAction("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.CANCELLED");
        updaterFilter.addAction("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.ERROR");
        updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
    
  /**
   * Created on first use with the "audio_cache" channel. setOnlyAlertOnce keeps repeated progress
   * updates silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert
              .setOngoing(true)
              .setShowWhen(false);
    }


    return notificationBuilder;
  }
  
    @Override
    public void onDestroy()
    {
      // Receivers are unregistered first, so no broadcast reaches a service that is shutting down.
      if (downloaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
      }
      if (saverReceiver != null) {
        localBroadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFilename = "";
      }
      if (loaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFilename = "";
      }
      if (updaterReceiver != null) {
        localBroadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
      }
      // The save must come before cache is set to null, because startSaver reads cache through
      // saveCache. savingFilename was just reset, so the save is not skipped as a duplicate.
      saveCurrentCache();
      if (cache != null) {
        // The map may stay in the static registry after this service is gone, so its listeners are
        // cleared to stop callbacks into it.
        cache.statusListener = null;
        cache.deleteListener = null;
      }
      // Once this is null, the public getters and setters return defaults or do nothing.
      cache = null;
      super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Requests that do not match any action below do nothing.
        String action = intent.getAction();
        
        if (action.equals("com.beltevex.ejabia.yawmiya.AudioCache.action.START")) {
        
        }else if (action.equals("com.beltevex.ejabia.yawmiya.AudioCache.action.SAVE_CACHE")) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          // An empty or missing FILENAME falls back to the current name. If that is empty as well,
          // startSaver ignores the request.
          if ((filename == null) || (filename.length() == 0)) {
              if ((currentFilename != null) && (currentFilename.length() > 0)) {
                  filename = currentFilename;
              }
          }
          boolean onlyIfChanged = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.ONLY_IF_CHANGED",false);
          // With ONLY_IF_CHANGED, the save happens only when a change is newer than the last
          // confirmed save.
          if (!onlyIfChanged || hasPendingChanges()) {
              saveCache(filename);
          }
        }else if (action.equals("com.beltevex.ejabia.yawmiya.AudioCache.action.LOAD_CACHE")) {
          String filename = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME");
          // The same fallback to the current name applies. startLoader ignores an empty name or
          // one already loading.
          if ((filename == null) || (filename.length() == 0)) {
              if ((currentFilename != null) && (currentFilename.length() > 0)) {
                  filename = currentFilename;
              }
          }
          startLoader(filename);
        }else if (action.equals("com.beltevex.ejabia.yawmiya.AudioCache.action.SET_ITEM")) {

        }else if (action.equals("com.beltevex.ejabia.yawmiya.AudioCache.action.DOWNLOAD")) {
          String url = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.OVERWRITE",false);
          boolean autoplay = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY",false);
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY_INTENT");
          // The result is discarded. Failures show up only as a missing broadcast.
          download(url,overwrite,autoplay,autoplayIntent);
        }else if (action.equals("com.beltevex.ejabia.yawmiya.AudioCache.action.DELETE")) {
          String url = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI");
          deleteCachedFile(url);
        }
        
        return (START_NOT_STICKY);
    }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }
  
  /**
   * The item setters below write to the current map and do nothing when it is null.
   */
  public void setItemStatus(String key, CacheItem.Status status) {
    if (cache != null) {
      cache.setStatus(key,status);
    }
  }

  public void setItemProgress(String key, int progress) {
    if (cache != null) {
      cache.setProgress(key, progress);
    }
  }

  public void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
    if (cache != null) {
      cache.setProgressStatus(key, progress, status);
    }
  }

  public void setItemFlag(String key, boolean flag) {
    if (cache != null) {
      cache.setCached(key, flag);
    }
  }
  
  /**
   * The getters below read the current map and return "", false or CacheItem.empty() when it is
   * null.
   */
  public String getCacheDirectory() {
      if (cache != null) {
        return (cache.getDirectory());
      }
      return ("");
  }
  
  public String getFilePath(String key) {
      String path = "";
      if (cache != null) {
          path = cache.getFilePath(key);
      }
      return path;
  }
  
  public String getFileName(String key) {
      String name = "";
      if (cache != null) {
          name = cache.getFileName(key);
      }
      return name;
  }
  
  public boolean isCached(String key) {
      if (cache != null) {
          return cache.isCached(key);
      }
      return (false);
  }

  public boolean hasItem(String key) {
      if (cache != null) {
          return cache.hasItem(key);
      }
      return (false);
  }

  public CacheItem getItem(String key) {
      if (cache != null) {
          return cache.getItem(key);
      }
      return CacheItem.empty();
  }
    
  /**
   * Asks the loader to load another file with MERGE_AND_DELETE, so its items end up in the current
   * map. Names marked not found and the current name are skipped. The merge itself happens in the
   * loader receiver when LOADED arrives.
   */
  public void loadIfNotFound(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      SharedPreferences prefs = getSharedPreferences("AudioCacheService",MODE_PRIVATE);
      if (prefs!=null) {
        notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename,false);
      }
      if (!notFound) {
        if (!filename.equals(currentFilename)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME", filename);
          intent.putExtra("com.beltevex.ejabia.yawmiya.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }
  
  
  
  private void saveCache(String filename) {
    this.startSaver(filename, cache);
  }
  
  /**
   * Preference key prefix. Example: file "a" is stored as "notfound_a" in the "AudioCacheService"
   * preferences. Nothing here resets it, so loadIfNotFound skips that name from then on.
   */
  private static final String NOT_FOUND_PREFIX = "notfound_";
  
  
  /**
   * Static and taking a Context, so it works without service fields. apply() writes the preference
   * asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
      if (prefs!=null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * An empty name is ignored, and a null map removes the name's entry.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if ((filename != null) && (filename.length() > 0)) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cache != null) {
        cacheMaps.put(filename,cache);
      }else {
        cacheMaps.remove(filename);
      }
    }
  }
  
  /**
   * Returns null for an empty name, before any registration, or when nothing is registered under
   * the name.
   */
  public static AudioCacheMap getCache(String filename) {
    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
      return cacheMaps.get(filename);
    }
    return null;
  }
  
  
  
  /**
   * Example: a change at 1000 ms and a confirmed save at 900 ms give true; a save at 1200 ms gives
   * false.
   */
  private boolean hasPendingChanges() {
    return (lastChangeTime > lastSaveTime);
  }
  
  private void broadcastDownloading(String url, String file) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI",url);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH",file);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastAlreadyInCache(String url, String file) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI",url);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH",file);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  void broadcastDownloaded(String url, String file) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI",url);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH",file);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * The argument goes in the FILENAME extra. Both callers pass cache file names.
   */
  void broadcastCancelled(String url) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME",url);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  void broadcastDeleted(String url, String file) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FROM_URI",url);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.TO_PATH",file);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String key) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME",key);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String key) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILENAME",key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell which item
   * failed.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILE","");
    localBroadcastManager.sendBroadcast(intent);
  }
  
  void broadcastErrorMessage(String url, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.beltevex.ejabia.yawmiya.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.ERROR_MESSAGE",errorMessage);
    intent.putExtra("com.beltevex.ejabia.yawmiya.extra.FILE",url);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Null-safe for both the set and the URL, so it can be called before any download.
   */
  boolean isPending(String url) {
    return ((pendingDownloads != null) && (url != null) && (pendingDownloads.contains(url)));
  }

  /**
   * Handles results of the updater that is started for downloads finishing under a non-current
   * file. SAVED sends autoplay and DOWNLOADED, and it ends the pending state and lowers the
   * counter only for a pending key. CANCELLED and ERROR do the pending and counter work only, and
   * broadcast nothing to the app.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          String file = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.PATH");
          boolean doAutoplay = intent.getBooleanExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY",false);
          if (doAutoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltevex.ejabia.yawmiya.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A key that is not pending is still reported as DOWNLOADED, but the counter is not
          // lowered.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key,file);
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }else {
            broadcastDownloaded(key,file);
          }
        }
      } else if ("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.beltevex.ejabia.yawmiya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.beltevex.ejabia.yawmiya.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * Created and registered in onCreate, and unregistered and cleared in onDestroy.
   */
  private AudioCacheUpdaterReceiver updaterReceiver;
}
