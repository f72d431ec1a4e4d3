/*
 * Told the new cache status of the download for a URL.
 */
package com.beltevex.ejabia.yawmiya;

public interface StatusListener {
  void onStatusChanged(String url, CacheItem.Status status);
}
