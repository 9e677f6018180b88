package com.bruhnNewtech.commons.exception;

/**
 * Thrown when an XML document cannot be processed.
 */
public class XMLException extends Exception {

  /** serialVersionUID **/
  private static final long serialVersionUID = 1L;


  /** Constructor
   * @param message what went wrong
   * @param cause the failure behind it
   */
  public XMLException(String message, Throwable cause) {

    // Keeps the cause so the underlying TransformerException stays reachable through getCause.
    super(message, cause);
  }
}
