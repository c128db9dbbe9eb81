package org.springframework.extensions.webscripts;

import org.springframework.extensions.surf.util.Content;

/**
 * Stand-in for the web script framework's request.
 */
public interface WebScriptRequest {

  /**
   * The path below the service root, such as "/activiti/info".
   */
  String getPathInfo();

  String getQueryString();

  String[] getParameterNames();

  String getParameter(String name);

  String[] getHeaderNames();

  String getHeader(String name);

  Content getContent();
}
