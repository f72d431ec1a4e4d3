/*
 * Reports whether any non-loopback network interface is up by walking the interfaces that java.net
 * lists; nothing is sent over the network.
 */
package com.beltevex.ejabia.yawmiya;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
  private NetworkUtils() {
  }

  /**
   * True when a network interface other than loopback is up.
   */
  static boolean isNetworkAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while ((interfaces != null) && interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
      // A failure to list or query the interfaces counts as no network.
      return false;
    }
    return false;
  }
}
