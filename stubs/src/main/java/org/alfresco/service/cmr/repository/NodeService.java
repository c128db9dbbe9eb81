package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.namespace.QName;

/**
 * Stand-in for the Alfresco repository's node service.
 */
public interface NodeService {

  Serializable getProperty(NodeRef nodeRef, QName qname);

  Map<QName, Serializable> getProperties(NodeRef nodeRef);
}
