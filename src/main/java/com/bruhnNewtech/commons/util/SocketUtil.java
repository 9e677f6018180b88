package com.bruhnNewtech.commons.util;

import java.net.ServerSocket;

/**
 * Socket helpers.
 */
public final class SocketUtil {

  // Illegal Constructor
  private SocketUtil() {}


  /**
   * Closes the server socket, ignoring any failure.
   * @param serverSocket the socket to close, may be null
   */
  public static void closeServerSocket(ServerSocket serverSocket) {

    // ServerSocket is Closeable, so the same quiet, null-tolerant close applies.
    StreamUtil.closeStream(serverSocket);
  }
}
