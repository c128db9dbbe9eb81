/*
 * Holds the integration settings as a mutable bean that is filled through its setters and read by
 * the web scripts it is injected into. Three setters normalise their input before storing it, so
 * the stored paths follow fixed slash rules; those setters call String methods on the argument and
 * throw NullPointerException for null. The other setters store values unchanged, and unset fields
 * keep Java defaults, apart from the two override flags.
 */
package com.welvaren.alfresco.sso;

/**
 * Data bean to hold configuration parameters
 *
 */
@Deprecated
public class ActivitiParameters
{
	private int cacheExpires;
	private String domain;
	private String baseUrl;
	private String alfrescoRepositoryName;
	private String appDefinitionName;
	private boolean downloadDocument;
	private String integrationService;
	private String rememberMeCookieName;
	private String webscriptProxyBase;
	private String secret;
	/**
	 * Unlike the other booleans these default to true, so both overrides stay on unless configured
	 * off.
	 */
	private boolean overrideExternalContent = true;
	private boolean overridePeoplePicker = true;

	public void setCacheExpires(int cacheExpires) 
	{
		this.cacheExpires = cacheExpires;
	}
	
	public int getCacheExpires() 
	{
		return this.cacheExpires;
	}
	
	public void setDomain(String protocolDomain) 
	{
        if (!protocolDomain.endsWith("/")) {
            protocolDomain += "/"; 
        }
        this.domain = protocolDomain;
	}
	
	public String getDomain() 
	{
		return this.domain;
	}
	
	public void setBaseUrl(String baseUrl) 
	{
        // Makes the base URL relative with a trailing slash, e.g. "/activiti-app" becomes
        // "activiti-app/". Only one leading slash is removed, so "//app" becomes "/app/".
        if (baseUrl.startsWith("/")) {
            baseUrl = baseUrl.substring(1);
        }
		
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/"; 
        }
        this.baseUrl = baseUrl;
	}
	
	public String getBaseUrl() 
	{
		return this.baseUrl;
	}
	
	public void setAlfrescoRepositoryName(String alfrescoRepositoryName) 
	{
		this.alfrescoRepositoryName = alfrescoRepositoryName;
	}
	
	public String getAlfrescoRepositoryName() 
	{
		return this.alfrescoRepositoryName;
	}
	
	public void setAppDefinitionName(String appDefinitionName) 
	{
		this.appDefinitionName = appDefinitionName;
	}
	
	public String getAppDefinitionName() 
	{
		return this.appDefinitionName;
	}
	
	public boolean getDownloadDocument() {
	    return downloadDocument;
	}
	
	public void setDownloadDocument(boolean downloadDocument) {
	    this.downloadDocument = downloadDocument;
	}
	
	public void setIntegrationService(String embeddedIntegrationService) 
	{
	    // Only the leading slash is removed here and no trailing slash is added, e.g. "/svc/api"
	    // is stored as "svc/api".
	    if (embeddedIntegrationService.startsWith("/")) {
	        embeddedIntegrationService = embeddedIntegrationService.substring(1);
	    }
	    this.integrationService = embeddedIntegrationService;
	}
	
	public String getIntegrationService() 
	{
	    return this.integrationService;
	}
	
	public String getRememberMeCookieName() {
        return rememberMeCookieName;
    }
	
	public void setRememberMeCookieName(String rememberMeCookieName) {
        this.rememberMeCookieName = rememberMeCookieName;
    }
	
	public String getWebscriptProxyBase() {
		return webscriptProxyBase;
	}

	public void setWebscriptProxyBase(String webscriptProxyBase) {
		this.webscriptProxyBase = webscriptProxyBase;
	}
	
	public String getSecret() {
		return secret;
	}
	
	public void setSecret(String secret) {
		this.secret = secret;
	}
	
	public boolean getOverrideExternalContent() {
	    return overrideExternalContent;
	}
	
	public void setOverrideExternalContent(boolean overrideExternalContent) {
	    this.overrideExternalContent = overrideExternalContent;
	}
	
	public boolean getOverridePeoplePicker() {
	    return overridePeoplePicker;
	}
	
	public void setOverridePeoplePicker(boolean overridePeoplePicker) {
	     this.overridePeoplePicker = overridePeoplePicker;
	}
}
