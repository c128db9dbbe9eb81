package org.springframework.extensions.webscripts;

/**
 * Stand-in for the web script framework's response status.
 */
public class Status {

  public static final int STATUS_BAD_REQUEST = 400;
  public static final int STATUS_NOT_FOUND = 404;
  public static final int STATUS_INTERNAL_SERVER_ERROR = 500;
}
