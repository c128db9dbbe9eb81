package org.alfresco.service.cmr.action;

import org.alfresco.service.namespace.QName;

/**
 * Stand-in for the Alfresco repository's action parameter definition.
 */
public interface ParameterDefinition {

  String getName();

  QName getType();

  boolean isMandatory();

  String getDisplayLabel();
}
