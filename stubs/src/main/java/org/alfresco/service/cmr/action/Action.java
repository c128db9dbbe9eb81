package org.alfresco.service.cmr.action;

import java.io.Serializable;

/**
 * Stand-in for the Alfresco repository's action.
 */
public interface Action {

  Serializable getParameterValue(String name);
}
