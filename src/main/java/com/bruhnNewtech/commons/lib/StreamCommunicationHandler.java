package com.bruhnNewtech.commons.lib;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins an input and an output stream handler for one connection.
 */
public class StreamCommunicationHandler {

  /** logger **/
  private static final BNLogger logger = BNLoggerFactory.getLogger(StreamCommunicationHandler.class);

  /** inputStreamHandler **/
  private final InputStreamHandler inputStreamHandler;
  /** outputStreamHandler **/
  private final OutputStreamHandler outputStreamHandler;
  /** connected **/
  private volatile boolean connected = true;


  /** Constructor
   * @param inputStreamHandler reads the incoming stream
   * @param outputStreamHandler takes the outgoing stream
   */
  public StreamCommunicationHandler(InputStreamHandler inputStreamHandler, OutputStreamHandler outputStreamHandler) {

    this.inputStreamHandler = inputStreamHandler;
    this.outputStreamHandler = outputStreamHandler;
  }


  /**
   * @return the outputStreamHandler
   */
  public OutputStreamHandler getOutputStreamHandler() {

    return outputStreamHandler;
  }


  /**
   * @return true until the communication has ended
   */
  public boolean isConnected() {

    // Reads the volatile flag, so a thread other than the one running handleCommunication sees the
    // change.
    return connected;
  }


  /**
   * Hands the output stream on and reads the input stream until it ends or fails, then closes both.
   * @param in the incoming stream
   * @param out the outgoing stream
   */
  public void handleCommunication(InputStream in, OutputStream out) {

    try {

      // The output stream is handed over first, because reading below blocks until the input ends
      // and writes need the stream meanwhile.
      outputStreamHandler.handleOutputStream(out);
      inputStreamHandler.handleInputStream(in);
    } catch (IOException ioException) {

      // Failures are only logged; the caller is not told.
      if (logger.isWarnEnabled()) {

        logger.warn("Communication failed", ioException);
      }
    } finally {

      // Runs whether reading ended, failed or threw unchecked; both streams are closed quietly.
      connected = false;
      StreamUtil.closeStream(in);
      StreamUtil.closeStream(out);
    }
  }
}
