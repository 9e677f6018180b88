package com.bruhnNewtech.commons.exception;

/**
 * Thrown when a resource, such as a properties file, cannot be loaded.
 */
public class LoadFailureException extends Exception {

  /** serialVersionUID **/
  private static final long serialVersionUID = 1L;


  /** Constructor
   * @param message what could not be loaded
   * @param cause the failure behind it
   */
  public LoadFailureException(String message, Throwable cause) {

    // Keeps the cause so callers can report the underlying IOException behind the failed load.
    super(message, cause);
  }
}
