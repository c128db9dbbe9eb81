package org.springframework.extensions.surf.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web script framework's URI encoder.
 */
public class URLEncoder {

  public static String encodeUri(String value) {
    return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
