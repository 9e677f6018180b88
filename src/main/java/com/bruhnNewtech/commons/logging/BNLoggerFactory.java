package com.bruhnNewtech.commons.logging;

/**
 * Hands out the loggers.
 */
public final class BNLoggerFactory {

  // Illegal Constructor
  private BNLoggerFactory() {}


  /**
   * @param sourceClass the class that logs
   * @return a logger named after that class
   */
  public static BNLogger getLogger(Class<?> sourceClass) {

    // A new wrapper per call; java.util.logging shares one Logger per name.
    return new BNLogger(sourceClass);
  }
}
