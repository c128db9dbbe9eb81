package org.alfresco.repo.action.executer;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Stand-in for the Alfresco repository's action executer base. The action's name is its bean
 * name; display labels are looked up as "&lt;name&gt;.&lt;parameter&gt;.display-label", and the
 * mandatory parameters are checked before executeImpl runs.
 */
public abstract class ActionExecuterAbstractBase implements BeanNameAware {

  private String name;
  private List<ParameterDefinition> parameterDefinitions;

  public void setBeanName(String name) {
    this.name = name;
  }

  public synchronized List<ParameterDefinition> getParameterDefinitions() {
    if (parameterDefinitions == null) {
      parameterDefinitions = new ArrayList<ParameterDefinition>();
      addParameterDefinitions(parameterDefinitions);
    }
    return parameterDefinitions;
  }

  /**
   * Only mandatory parameters are checked before executeImpl runs.
   */
  public void execute(Action action, NodeRef actionedUponNodeRef) {
    for (ParameterDefinition definition : getParameterDefinitions()) {
      if (definition.isMandatory() && action.getParameterValue(definition.getName()) == null) {
        throw new AlfrescoRuntimeException("The parameter " + definition.getName() + " of action " + name + " is mandatory");
      }
    }
    executeImpl(action, actionedUponNodeRef);
  }

  protected String getParamDisplayLabel(String paramName) {
    return I18NUtil.getMessage(name + "." + paramName + ".display-label");
  }

  protected abstract void executeImpl(Action action, NodeRef actionedUponNodeRef);

  protected abstract void addParameterDefinitions(List<ParameterDefinition> paramList);
}
