package com.welvaren.alfresco.service;

/**
 * Indicates that a Activiti returned an unexpected error status. Can be used as wrapper exception for any Activiti-specific error
 * that might occur. The status code returned by Activiti is provided as property.
 */
@Deprecated
public class RemoteActivitiException extends Exception {

  /**
   * Stays zero when built without a status code, as with the message-only and cause constructors.
   */
  private int statusCode;

  public RemoteActivitiException(String message) {
    super(message);
  }
  
  public RemoteActivitiException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }
  
  public RemoteActivitiException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public int getStatusCode() {
    return statusCode;
  }
}
