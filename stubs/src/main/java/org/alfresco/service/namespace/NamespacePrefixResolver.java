package org.alfresco.service.namespace;

/**
 * Stand-in for the Alfresco repository's namespace prefix resolver.
 */
public interface NamespacePrefixResolver {

  String getNamespaceURI(String prefix);
}
