package com.bruhnNewtech.commons.util;

/**
 * Thread helpers.
 */
public final class ThreadUtil {

  // Illegal Constructor
  private ThreadUtil() {}


  /**
   * Sleeps for the given time.  If interrupted, the thread's interrupt flag is set again and
   * the method returns early.
   * @param millis the time to sleep in milliseconds
   */
  public static void sleep(long millis) {

    try {

      Thread.sleep(millis);
    } catch (InterruptedException interruptedException) {

      // Catching cleared the interrupt flag; setting it again lets callers still see the
      // interruption.
      Thread.currentThread().interrupt();
    }
  }
}
