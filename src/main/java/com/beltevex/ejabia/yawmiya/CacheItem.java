package com.beltevex.ejabia.yawmiya;

/**
 * One URL's entry in the cache: the file it is stored in, whether that file is whole, and how its
 * download stands.
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  String filePath = "";
  boolean cached;
  Status status = Status.READY;
  int progress;

  /**
   * Stands for "no item"; a new instance each time, so a caller cannot change a shared one.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
