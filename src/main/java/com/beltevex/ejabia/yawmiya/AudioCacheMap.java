package com.beltevex.ejabia.yawmiya;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URL, least recently used first. Adding one past the size it is made with
 * evicts the least recently used entry and deletes its file.
 *
 * <p>Its file format is plain text in UTF-8, one entry a line, eldest first:
 * url TAB file path TAB cached TAB status TAB progress.
 */
public class AudioCacheMap {
  public interface DeleteResultListener {
    void onDeleteResult(String url, String path, boolean result);
  }

  /** Stands for "no cache". */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  private static final Charset UTF_8 = Charset.forName("UTF-8");
  private static final String PACKAGE_NAME =
      AudioCacheMap.class.getName().substring(0, AudioCacheMap.class.getName().lastIndexOf('.'));

  StatusListener statusListener;
  DeleteResultListener deleteListener;

  private final int maxSize;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() > AudioCacheMap.this.maxSize) {
          evict(eldest.getKey(), eldest.getValue());
          return true;
        }
        return false;
      }
    };
  }

  private void evict(final String url, CacheItem item) {
    final String path = item.filePath;
    if ((path != null) && (path.length() > 0) && new File(path).exists()) {
      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleted(boolean success) {
          DeleteResultListener listener = deleteListener;
          if (listener != null) {
            listener.onDeleteResult(url, path, success);
          }
        }
      }).execute(path);
    }
  }

  /** The entry for the URL, added when there is none. */
  private CacheItem obtain(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
    }
    return item;
  }

  /** Adds the entries of other that this map lacks. */
  public void merge(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.entries()) {
      synchronized (this) {
        if (!items.containsKey(entry.getKey())) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  private synchronized ArrayList<Map.Entry<String, CacheItem>> entries() {
    return new ArrayList<>(items.entrySet());
  }

  public synchronized boolean hasItem(String url) {
    return items.containsKey(url);
  }

  public synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized boolean isCached(String url) {
    return getItem(url).cached;
  }

  public synchronized void setCached(String url, boolean cached) {
    obtain(url).cached = cached;
  }

  public synchronized CacheItem.Status getStatus(String url) {
    return getItem(url).status;
  }

  public void setStatus(String url, CacheItem.Status status) {
    synchronized (this) {
      CacheItem item = obtain(url);
      if (item.status == status) {
        return;
      }
      item.status = status;
    }
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(url, status);
    }
  }

  public synchronized void setProgress(String url, int progress) {
    obtain(url).progress = progress;
  }

  public void setProgressStatus(String url, int progress, CacheItem.Status status) {
    setProgress(url, progress);
    setStatus(url, status);
  }

  public synchronized String getFilePath(String url) {
    return getItem(url).filePath;
  }

  public synchronized void setFilePath(String url, String path) {
    obtain(url).filePath = path;
  }

  public synchronized String getFileName(String url) {
    return new File(getFilePath(url)).getName();
  }

  /** The app's own music folder on external storage, which needs no permission. */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/" + PACKAGE_NAME + "/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
  }

  /**
   * A new file in getDirectory() named after the URL's last path segment, with a number added
   * before its extension while that name is taken on disk or by another entry.
   */
  public synchronized String createFilePath(String url) {
    String name = Uri.parse(url).getLastPathSegment();
    if ((name == null) || (name.length() == 0)) {
      name = "audio";
    }
    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot) : name;
    String extension = (dot > 0) ? name.substring(dot) : "";
    File file = new File(getDirectory(), name);
    for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath()); n++) {
      file = new File(getDirectory(), base + "-" + n + extension);
    }
    return file.getAbsolutePath();
  }

  private boolean isPathTaken(String path) {
    for (CacheItem item : items.values()) {
      if (path.equals(item.filePath)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void write(OutputStream out) throws IOException {
    Writer writer = new OutputStreamWriter(out, UTF_8);
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      writer.write(entry.getKey() + '\t' + item.filePath + '\t' + item.cached + '\t' + item.status.name()
          + '\t' + item.progress + '\n');
    }
    writer.flush();
  }

  /**
   * @throws IOException  when a line is not an entry of the format above.
   */
  public static AudioCacheMap read(InputStream in) throws IOException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      String[] fields = line.split("\t", -1);
      if (fields.length != 5) {
        throw new IOException("Not a cache entry: " + line);
      }
      CacheItem item = new CacheItem();
      item.filePath = fields[1];
      item.cached = Boolean.parseBoolean(fields[2]);
      try {
        item.status = CacheItem.Status.valueOf(fields[3]);
        item.progress = Integer.parseInt(fields[4]);
      } catch (IllegalArgumentException e) {
        throw new IOException("Not a cache entry: " + line, e);
      }
      map.items.put(fields[0], item);
    }
    return map;
  }
}
