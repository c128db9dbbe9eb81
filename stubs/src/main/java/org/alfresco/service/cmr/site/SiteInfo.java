package org.alfresco.service.cmr.site;

/**
 * Stand-in for the Alfresco repository's site.
 */
public interface SiteInfo {

  String getShortName();
}
