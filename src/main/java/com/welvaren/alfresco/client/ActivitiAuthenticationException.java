package com.welvaren.alfresco.client;

/**
 * Thrown when Activiti rejects the authentication of the current user.
 */
@Deprecated
public class ActivitiAuthenticationException extends Exception {
  
}
