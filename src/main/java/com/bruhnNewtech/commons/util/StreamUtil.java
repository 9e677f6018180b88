package com.bruhnNewtech.commons.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class StreamUtil {

  // Illegal Constructor
  private StreamUtil() {}


  /**
   * Closes the stream, ignoring any failure.
   * @param stream the stream to close, may be null
   */
  public static void closeStream(Closeable stream) {

    // Null is allowed so a finally block can close a stream that was never opened.
    if (stream != null) {

      try {

        stream.close();
      } catch (IOException ioException) {

        // Closing quietly
      }
    }
  }
}
