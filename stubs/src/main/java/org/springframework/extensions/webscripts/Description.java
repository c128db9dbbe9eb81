package org.springframework.extensions.webscripts;

/**
 * Stand-in for the web script framework's description, read from a "*.desc.xml" descriptor. The
 * id is the descriptor's class path without ".desc.xml", such as ".../activiti/info.get".
 */
public record Description(String id, String url, String method, String requiredAuthentication) {

  public String getMethod() {
    return method;
  }
}
