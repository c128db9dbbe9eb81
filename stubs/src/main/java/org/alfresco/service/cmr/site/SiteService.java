package org.alfresco.service.cmr.site;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Stand-in for the Alfresco repository's site service.
 */
public interface SiteService {

  /**
   * The site the node lies in, or null.
   */
  SiteInfo getSite(NodeRef nodeRef);

  /**
   * The site's container of that name, matched in any letter case, or null.
   */
  NodeRef getContainer(String shortName, String componentId);
}
