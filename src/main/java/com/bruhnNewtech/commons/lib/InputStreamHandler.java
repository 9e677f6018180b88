package com.bruhnNewtech.commons.lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream until it ends.
 */
public interface InputStreamHandler {

  /**
   * Reads the stream until it ends.
   * @param in the stream to read
   * @throws IOException if reading fails
   */
  void handleInputStream(InputStream in) throws IOException;
}
