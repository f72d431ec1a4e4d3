package com.beltevex.ejabia.yawmiya;

/**
 * A download cache that keeps its entries in a named file.
 */
public interface CacheService {
  void setCurrentFilename(String filename);

  boolean downloadFile(String url);
}
