package org.springframework.extensions.surf.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the web script framework's request content.
 */
public interface Content {

  String getContent() throws IOException;

  InputStream getInputStream();
}
