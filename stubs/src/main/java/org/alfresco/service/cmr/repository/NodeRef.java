package org.alfresco.service.cmr.repository;

import java.io.Serializable;

/**
 * Stand-in for the Alfresco repository's node reference, such as "workspace://SpacesStore/id".
 */
public record NodeRef(String nodeRef) implements Serializable {

  @Override
  public String toString() {
    return nodeRef;
  }
}
