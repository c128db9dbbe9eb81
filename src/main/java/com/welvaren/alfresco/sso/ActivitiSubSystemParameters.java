/*
 * Copies subsystem configuration onto the shared parameters bean. Spring first fills this bean
 * through the inherited setters, then hands it the application context, then calls
 * afterPropertiesSet. That method looks up the bean named "activitiParameters" and pushes each of
 * the twelve values onto it, so every holder of that shared instance sees the subsystem values.
 */
package com.welvaren.alfresco.sso;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Data bean to hold subsystem specific configuration parameters
 *
 */
@Deprecated
public class ActivitiSubSystemParameters extends ActivitiParameters implements InitializingBean, ApplicationContextAware
{
	private ApplicationContext ctx;
	
	private ActivitiParameters activitiParameters;


	public void setApplicationContext(ApplicationContext ctx) 
	{
		this.ctx = ctx;
	}


	public void afterPropertiesSet() throws Exception 
	{
		try 
		{
			// The target setters normalise again, which leaves already normalised values
			// unchanged. Domain, baseUrl and integrationService must have been set on this bean,
			// because a null from their getters makes the target setter throw
			// NullPointerException, which this catch does not handle.
			activitiParameters = (ActivitiParameters) ctx.getBean("activitiParameters");
			activitiParameters.setAlfrescoRepositoryName(getAlfrescoRepositoryName());
			activitiParameters.setAppDefinitionName(getAppDefinitionName());
			activitiParameters.setDownloadDocument(getDownloadDocument());
			activitiParameters.setBaseUrl(getBaseUrl());
			activitiParameters.setCacheExpires(getCacheExpires());
			activitiParameters.setDomain(getDomain());
			activitiParameters.setIntegrationService(getIntegrationService());
			activitiParameters.setRememberMeCookieName(getRememberMeCookieName());
			activitiParameters.setSecret(getSecret());
			activitiParameters.setWebscriptProxyBase(getWebscriptProxyBase());
			activitiParameters.setOverrideExternalContent(getOverrideExternalContent());
			activitiParameters.setOverridePeoplePicker(getOverridePeoplePicker());
		} 
		catch (BeansException e) 
		{
			// A failed bean lookup is only printed, so startup continues and the shared bean keeps
			// its own values.
			e.printStackTrace();
		}
		
		
	}
	
}
