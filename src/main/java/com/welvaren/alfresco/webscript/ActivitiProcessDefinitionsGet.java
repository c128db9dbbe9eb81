/*
 * Deprecated webscript that lists Activiti process definitions, either all of them or only those
 * for one site. executeImpl checks the base-class enabled flag and reads siteId. It then calls
 * ActivitiService or ActivitiSiteService depending on that value, maps service exceptions to HTTP
 * statuses and returns the list in the model under processDefinitions.
 */
package com.welvaren.alfresco.webscript;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;
import com.welvaren.alfresco.service.ActivitiNotFoundException;
import com.welvaren.alfresco.service.ActivitiService;
import com.welvaren.alfresco.service.ActivitiSiteService;
import com.welvaren.alfresco.service.RemoteActivitiException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

@Deprecated
public class ActivitiProcessDefinitionsGet extends ActivitiDeclarativeWebScript
{
	private ActivitiService activitiService;
	private ActivitiSiteService activitiSiteService;
	
	public void setActivitiService(ActivitiService activitiService)
	{
		this.activitiService = activitiService;
	}
	
	public void setActivitiSiteService(ActivitiSiteService activitiSiteService)
	{
		this.activitiSiteService = activitiSiteService;
	}
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
	{
		// When the module switch is off, this throws a 404 before siteId is read.
		checkModuleIsEnabled(this.enabled);

		// Get Site Id
		String siteId = req.getParameter("siteId");
		List<ActivitiService.ProcessDefinition> processDefinitions;
		
		try
		{
			// A missing or empty siteId both mean no site filter, and the service is then called
			// with a null argument.
			if (siteId == null || siteId.equals(""))
			{
				processDefinitions = this.activitiService.getProcessDefinitions(null);
			}
			else
			{
				// We have a site ID so get all the applicable process definitions
				processDefinitions = this.activitiSiteService.getSiteAppProcessIds(siteId);
			}
		}
		catch (RemoteActivitiException rae)
		{
			throw new WebScriptException(Status.STATUS_INTERNAL_SERVER_ERROR, "Error communicating with Activiti", rae);
		}
		catch (ActivitiAuthenticationException aae)
		{
			throw new WebScriptException(Status.STATUS_INTERNAL_SERVER_ERROR, "Error communicating with Activiti", aae);
		}
		catch (ActivitiNotFoundException anfe)
		{
			// Only a not-found failure becomes a 404; remote and authentication failures above
			// become a 500.
			throw new WebScriptException(Status.STATUS_NOT_FOUND, "Could not find any available process definitions", anfe);
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("processDefinitions", processDefinitions);

		return model;
	}
}
