package com.welvaren.alfresco.service;

/**
 * Indicate that a piece of information that was expected to be available could not be found.
 */
@Deprecated
public class ActivitiNotFoundException extends Exception {

  /**
   * Raised when a site has no documentlibrary container or no app matches the chosen name.
   */
  public ActivitiNotFoundException(String message) {
    super(message);
  }

  public ActivitiNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

}
