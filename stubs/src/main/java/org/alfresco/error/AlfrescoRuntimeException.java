package org.alfresco.error;

/**
 * Stand-in for the Alfresco repository's runtime exception.
 */
public class AlfrescoRuntimeException extends RuntimeException {

  public AlfrescoRuntimeException(String message) {
    super(message);
  }

  public AlfrescoRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
