package org.alfresco.service.cmr.security;

/**
 * Stand-in for the Alfresco repository's person service.
 */
public interface PersonService {

  boolean personExists(String userName);
}
