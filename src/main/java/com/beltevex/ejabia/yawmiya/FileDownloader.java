/*
 * Runs HTTP downloads one at a time on the IntentService worker thread and reports each step by
 * local broadcast. onStartCommand, on the main thread, queues each download intent and handles a
 * cancel at once: it removes queued matches and flags a running one. onHandleIntent skips any
 * intent no longer queued, and copy() polls the flag between reads.
 */
package com.beltevex.ejabia.yawmiya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Every broadcast carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. A partial file is removed on error or cancel.
 */
public class FileDownloader extends IntentService {
  static final String CANCEL = "com.beltevex.ejabia.yawmiya.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.beltevex.ejabia.yawmiya.FileDownloader.broadcast.";
  private static final String EXTRA = "com.beltevex.ejabia.yawmiya.extra.";

  /** Downloads started and not yet begun; a cancelled one is taken out and skipped. */
  private final List<Intent> queued = new ArrayList<>();
  private volatile String runningUrl;
  private volatile boolean cancelRunning;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * CANCEL is handled here, on the main thread, so that it need not wait behind the running
   * download.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String url = intent.getStringExtra(EXTRA + "FROM_URI");
      synchronized (queued) {
        if (!CANCEL.equals(intent.getAction())) {
          queued.add(intent);
        } else if (url != null) {
          // A URL that is both running and queued has the running copy flagged and each queued
          // copy removed, each with its own CANCELLED broadcast.
          if (url.equals(runningUrl)) {
            cancelRunning = true;
          }
          for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
            Intent download = it.next();
            if (url.equals(download.getStringExtra(EXTRA + "FROM_URI"))) {
              it.remove();
              send(result("CANCELLED", download));
            }
          }
        }
      }
    }
    // Every intent, CANCEL included, still reaches onHandleIntent; one no longer in the queue
    // returns there at once.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String url = intent.getStringExtra(EXTRA + "FROM_URI");
    // This shares the lock with cancel handling, so a cancel either removes the intent before this
    // point or sees runningUrl after it.
    synchronized (queued) {
      if (!queued.remove(intent)) {
        return;
      }
      runningUrl = url;
      // Cleared so that a cancel aimed at an earlier download cannot stop this one.
      cancelRunning = false;
    }
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent with no request made
    // and no DOWNLOADING broadcast.
    if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
      runningUrl = null;
      send(downloaded(intent));
      return;
    }
    send(result("DOWNLOADING", intent));
    String error = null;
    boolean writing = false;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      String type = connection.getContentType();
      List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // Any status outside 2xx ends here with no body read; a 404, for example, gives "HTTP 404 "
      // plus the server's reason phrase.
      if ((code < 200) || (code > 299)) {
        error = "HTTP " + code + " " + connection.getResponseMessage();
      } else if ((type != null) && (unacceptable != null)
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
        error = "Unacceptable content type " + type;
      } else {
        writing = true;
        copy(connection, file, intent);
      }
    } catch (IOException | RuntimeException e) {
      error = e.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      runningUrl = null;
    }
    // A cancel that lands after the last read but before runningUrl was cleared still turns a
    // complete download into CANCELLED and deletes its file.
    if ((error == null) && !cancelRunning) {
      send(downloaded(intent));
      return;
    }
    if (writing) {
      file.delete();
    }
    // An error wins over a pending cancel, so such a download reports ERROR.
    if (error == null) {
      send(result("CANCELLED", intent));
    } else {
      Intent broadcast = result("ERROR", intent);
      broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
      send(broadcast);
    }
  }

  /**
   * Writes the body to the file, with a PROGRESS broadcast at each whole percent, or every 64 KiB
   * when the length is not known. Stops early when cancelled.
   */
  private void copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
    long total = connection.getContentLength();
    file.getParentFile().mkdirs();
    InputStream in = connection.getInputStream();
    OutputStream out = new FileOutputStream(file);
    try {
      byte[] buffer = new byte[8192];
      long bytes = 0;
      long reported = -1;
      // The flag is tested after each read, so a cancel during a blocked read acts only once that
      // read returns, and the bytes it returned are not written.
      for (int n = in.read(buffer); (n >= 0) && !cancelRunning; n = in.read(buffer)) {
        out.write(buffer, 0, n);
        bytes += n;
        // With total 100000, 50000 bytes gives step 50; with no length, 131072 bytes gives step 2.
        // Because reported starts at -1 the first read reports, and a read crossing several steps
        // sends one broadcast.
        long step = (total > 0) ? (bytes * 100 / total) : (bytes / 65536);
        if (step != reported) {
          reported = step;
          Intent progress = result("PROGRESS", intent);
          progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
          progress.putExtra(EXTRA + "TOTAL_BYTES", total);
          send(progress);
        }
      }
    } finally {
      out.close();
      in.close();
    }
  }

  private Intent downloaded(Intent intent) {
    Intent broadcast = result("DOWNLOADED", intent);
    broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    return broadcast;
  }

  private Intent result(String name, Intent intent) {
    Intent broadcast = new Intent(BROADCAST + name);
    // Because the broadcast carries this category, a receiver's IntentFilter must list
    // CATEGORY_DEFAULT to match it.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
    broadcast.putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"));
    broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    return broadcast;
  }

  private void send(Intent broadcast) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
