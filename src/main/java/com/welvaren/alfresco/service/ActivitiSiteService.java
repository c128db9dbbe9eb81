/*
 * Resolves which Activiti process definitions a site may start. It looks up the site's
 * documentlibrary container and reads its app definition name from the container's
 * PROP_APP_DEFINITION_NAME property, falling back to the configured default when unset. It then
 * finds the app with that exact name among all apps ActivitiService returns, and that app's
 * process definitions form the site's list. A missing container or app raises
 * ActivitiNotFoundException, while remote and authentication errors come from ActivitiService.
 */
package com.welvaren.alfresco.service;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;
import com.welvaren.alfresco.model.ActivitiModel;
import com.welvaren.alfresco.service.ActivitiService.AppDefinition;
import com.welvaren.alfresco.service.ActivitiService.ProcessDefinition;
import com.welvaren.alfresco.sso.ActivitiParameters;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;

@Deprecated
public class ActivitiSiteService {
  
  private ActivitiService activitiService;

  private NodeService nodeService;
    
  private SiteService  siteService;

  private ActivitiParameters activitiParameters;

  public void setActivitiService(ActivitiService activitiService) {
    this.activitiService = activitiService;
  }
  
  public void setNodeService(NodeService nodeService) {
      this.nodeService = nodeService;
  }
  
  public void setSiteService(SiteService siteService) {
      this.siteService = siteService;
  }

  public void setActivitiParameters(ActivitiParameters activitiParameters) {
    this.activitiParameters = activitiParameters;
  }

  public SiteInfo getSiteInfo(NodeRef nodeRef) {
      return siteService.getSite(nodeRef);
  }
  
  public List<ProcessDefinition> getSiteAppProcessIds(String siteId)
            throws ActivitiAuthenticationException, RemoteActivitiException,
            ActivitiNotFoundException {
      // Null means the site has no documentlibrary container, which is reported as
      // ActivitiNotFoundException below.
      NodeRef containerNodeRef = siteService.getContainer(siteId, "documentlibrary");
      if (containerNodeRef != null) {
          return getAppProcessIds(containerNodeRef);
      }
    throw new ActivitiNotFoundException("No documentlibrary could be found for site " + siteId);
  }

  protected List<ProcessDefinition> getAppProcessIds(NodeRef documentLibraryNodeRef) throws ActivitiAuthenticationException, RemoteActivitiException, ActivitiNotFoundException {

    // Verify if an app has been explicitly set as parameter on node ref. If so, use that one
    String appDefName = (String) nodeService.getProperty(documentLibraryNodeRef, ActivitiModel.PROP_APP_DEFINITION_NAME);
    // The node's property overrides the global default. A property that is absent or null falls
    // back to the default.
    if (appDefName == null) {
      appDefName = activitiParameters.getAppDefinitionName();
    }
    
    AppDefinition appDef = findAppDefinitionByName(appDefName);
    if (appDef != null) {
      return activitiService.getProcessDefinitions(appDef.getId());
    }
    
    throw new ActivitiNotFoundException("No app with the name " + appDefName + " could be found");
  }

  /**
   * Matching uses ProcessDefinition.equals against a definition built from processId alone. Each
   * call fetches the app and process lists from Activiti again.
   */
  public boolean siteAllowsProcessId(String siteId, String processId) throws ActivitiAuthenticationException,
                                                                             RemoteActivitiException,
                                                                             ActivitiNotFoundException {
    // Simply inspect the list of the site's process definitions
    return getSiteAppProcessIds(siteId).indexOf(new ProcessDefinition(processId)) > -1;
  }
  
  private AppDefinition findAppDefinitionByName(String appName) throws ActivitiAuthenticationException,
                                                                            RemoteActivitiException{
    List<AppDefinition> appDefinitions = activitiService.getAppDefinitions();
    for (AppDefinition definition : appDefinitions) {
      // The first app whose name matches exactly, case-sensitive, is returned; null when none
      // matches.
      if (definition.getName().equals(appName)) {
        return definition;
      }
    }
    return null;
  }
}
