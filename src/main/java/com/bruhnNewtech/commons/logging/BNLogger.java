package com.bruhnNewtech.commons.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrapper over a java.util.logging.Logger named after a class.  Each record names that
 * class as its source, not this wrapper.
 */
public class BNLogger {

  /** logger **/
  private final Logger logger;
  /** sourceClassName **/
  private final String sourceClassName;


  /** Constructor
   * @param sourceClass the class that logs
   */
  BNLogger(Class<?> sourceClass) {

    // The Logger is named after the class, so java.util.logging settings for that name apply.
    this.sourceClassName = sourceClass.getName();
    this.logger = Logger.getLogger(sourceClassName);
  }


  /**
   * @return true if info messages are logged
   */
  public boolean isInfoEnabled() {

    return logger.isLoggable(Level.INFO);
  }


  /**
   * Logs an info message.
   * @param message the message
   */
  public void info(String message) {

    // logp with an explicit source class keeps this wrapper out of the record; the method name is
    // left null.
    logger.logp(Level.INFO, sourceClassName, null, message);
  }


  /**
   * @return true if warnings are logged
   */
  public boolean isWarnEnabled() {

    return logger.isLoggable(Level.WARNING);
  }


  /**
   * Logs a warning with its cause.
   * @param message the message
   * @param throwable the cause
   */
  public void warn(String message, Throwable throwable) {

    logger.logp(Level.WARNING, sourceClassName, null, message, throwable);
  }
}
