package org.alfresco.service.namespace;

import java.io.Serializable;

/**
 * Stand-in for the Alfresco repository's qualified name.
 */
public record QName(String namespaceURI, String localName) implements Serializable {

  public static QName createQName(String namespaceURI, String localName) {
    return new QName(namespaceURI, localName);
  }
}
