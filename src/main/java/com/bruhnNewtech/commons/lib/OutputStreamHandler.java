package com.bruhnNewtech.commons.lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes the stream it will write to.
 */
public interface OutputStreamHandler {

  /**
   * Takes the stream to write to.
   * @param out the stream
   * @throws IOException if the stream cannot be used
   */
  void handleOutputStream(OutputStream out) throws IOException;
}
