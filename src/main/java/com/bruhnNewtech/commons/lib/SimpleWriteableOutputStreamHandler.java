package com.bruhnNewtech.commons.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes each message as UTF-8 followed by a NUL byte to the stream it was handed.
 */
public class SimpleWriteableOutputStreamHandler implements WriteableOutputStreamHandler {

  /** out **/
  private OutputStream out;


  /* (non-Javadoc)
   * @see com.bruhnNewtech.commons.lib.OutputStreamHandler#handleOutputStream(java.io.OutputStream)
   */
  @Override
  public synchronized void handleOutputStream(OutputStream out) {

    this.out = out;
  }


  /* (non-Javadoc)
   * @see com.bruhnNewtech.commons.lib.WriteableOutputStreamHandler#write(java.lang.String, int)
   */
  @Override
  public synchronized void write(String message, int attempts) throws IOException {

    // Fails at once when no stream has been handed over yet; no attempt is made.
    if (out == null) {

      throw new IOException("No output stream to write to");
    }

    IOException failure = null;
    for (int attempt = 0; attempt < attempts; attempt++) {

      try {

        out.write(message.getBytes(StandardCharsets.UTF_8));
        // The NUL byte ends the message, which is what XMLInputStreamHandler splits on.
        out.write(0);
        out.flush();
        return;
      } catch (IOException ioException) {

        // Only the last failure is kept; it is rethrown once every attempt has failed.
        failure = ioException;
      }
    }

    throw failure;
  }
}
