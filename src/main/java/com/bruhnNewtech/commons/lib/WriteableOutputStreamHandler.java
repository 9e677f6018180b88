package com.bruhnNewtech.commons.lib;

import java.io.IOException;

/**
 * An output stream handler that messages can be written through.
 */
public interface WriteableOutputStreamHandler extends OutputStreamHandler {

  /**
   * Writes one message.
   * @param message the message
   * @param attempts how many times to try
   * @throws IOException the last failure when no attempt succeeded
   */
  void write(String message, int attempts) throws IOException;
}
