package org.springframework.extensions.webscripts;

import java.io.OutputStream;

/**
 * Stand-in for the web script framework's response.
 */
public interface WebScriptResponse {

  void setStatus(int status);

  void addHeader(String name, String value);

  OutputStream getOutputStream();
}
