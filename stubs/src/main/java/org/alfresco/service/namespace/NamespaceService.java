package org.alfresco.service.namespace;

/**
 * Stand-in for the Alfresco repository's namespace service.
 */
public interface NamespaceService extends NamespacePrefixResolver {

  String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
}
