/*
 * Answers a web script request with a model of the integration settings read from the injected
 * ActivitiParameters bean, for the web script's template to render. The enabled check runs before
 * anything is read, and activitiParameters must be injected through its setter before the first
 * request arrives.
 */
package com.welvaren.alfresco.sso;

import com.welvaren.alfresco.webscript.ActivitiDeclarativeWebScript;

import java.util.HashMap;
import java.util.Map;

import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Returns basic details related to the integration, i.e. all the activiti.xxx configuration values that are used.
 *
 */
@Deprecated
public class ActivitiInfoGet extends ActivitiDeclarativeWebScript
{
	private ActivitiParameters activitiParameters;
	
	public void setActivitiParameters(ActivitiParameters activitiParameters) 
	{
		this.activitiParameters = activitiParameters;
	}
	
	public ActivitiParameters getActivitiParameters() 
	{
		return activitiParameters;
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) 
	{
	    //check to make sure Activiti module is enabled
	    checkModuleIsEnabled(enabled);
		
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Eight settings go into the model; the secret, integration service, remember-me cookie
		// name and proxy base held by the same bean are left out. Domain and baseUrl come back
		// already normalised by their setters, e.g. with a trailing slash.
		model.put("domain", activitiParameters.getDomain());
		model.put("cacheExpires", activitiParameters.getCacheExpires());
		model.put("baseUrl", activitiParameters.getBaseUrl());
		model.put("alfrescoRepositoryName", activitiParameters.getAlfrescoRepositoryName());
		model.put("appDefinitionName", activitiParameters.getAppDefinitionName());
		model.put("downloadDocument", activitiParameters.getDownloadDocument());
		model.put("overrideExternalContent", activitiParameters.getOverrideExternalContent());
		model.put("overridePeoplePicker", activitiParameters.getOverridePeoplePicker());
		
		return model;
	}
}
