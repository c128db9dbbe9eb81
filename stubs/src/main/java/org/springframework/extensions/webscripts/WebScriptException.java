package org.springframework.extensions.webscripts;

/**
 * Stand-in for the web script framework's exception; the host answers with its status and message.
 */
public class WebScriptException extends RuntimeException {

  private final int status;

  public WebScriptException(int status, String message) {
    this(status, message, null);
  }

  public WebScriptException(String message, Throwable cause) {
    this(Status.STATUS_INTERNAL_SERVER_ERROR, message, cause);
  }

  public WebScriptException(int status, String message, Throwable cause) {
    super(message, cause);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
