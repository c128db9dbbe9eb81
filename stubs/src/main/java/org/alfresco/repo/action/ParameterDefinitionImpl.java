package org.alfresco.repo.action;

import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.namespace.QName;

/**
 * Stand-in for the Alfresco repository's action parameter definition.
 */
public class ParameterDefinitionImpl implements ParameterDefinition {

  private final String name;
  private final QName type;
  private final boolean mandatory;
  private final String displayLabel;

  /**
   * There is no multi-valued flag or constraint here, unlike Alfresco's definition.
   */
  public ParameterDefinitionImpl(String name, QName type, boolean mandatory, String displayLabel) {
    this.name = name;
    this.type = type;
    this.mandatory = mandatory;
    this.displayLabel = displayLabel;
  }

  public String getName() {
    return name;
  }

  public QName getType() {
    return type;
  }

  public boolean isMandatory() {
    return mandatory;
  }

  public String getDisplayLabel() {
    return displayLabel;
  }
}
