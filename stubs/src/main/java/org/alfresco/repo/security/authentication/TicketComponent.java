package org.alfresco.repo.security.authentication;

/**
 * Stand-in for the Alfresco repository's ticket component.
 */
public interface TicketComponent {

  String getCurrentTicket(String userName, boolean autoCreate);

  /**
   * Returns the user the ticket belongs to; an unknown ticket throws AlfrescoRuntimeException.
   */
  String validateTicket(String ticket);
}
