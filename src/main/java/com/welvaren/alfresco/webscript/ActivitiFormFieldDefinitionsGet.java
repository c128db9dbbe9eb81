/*
 * Deprecated webscript that returns the form field definitions of one Activiti process definition,
 * optionally leaving out read-only fields. executeImpl first checks the enabled flag from the base
 * class. It then reads processId and onlyWritable from the request, fetches the definitions from
 * the injected ActivitiService and puts the resulting list in the model under
 * formFieldDefinitions.
 */
package com.welvaren.alfresco.webscript;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;
import com.welvaren.alfresco.service.ActivitiService;
import com.welvaren.alfresco.service.RemoteActivitiException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

@Deprecated
public class ActivitiFormFieldDefinitionsGet extends ActivitiDeclarativeWebScript
{
	private ActivitiService activitiService;
	
    public void setActivitiService(ActivitiService activitiService)
	{
		this.activitiService = activitiService;
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
	{
		// When the module switch is off, this throws a 404 before any request parameter is read.
		checkModuleIsEnabled(this.enabled);

		// Get processId
		String processId = req.getParameter("processId");
		
		// Get onlyWritable
		boolean includeReadOnly = !Boolean.parseBoolean(req.getParameter("onlyWritable"));
		
		List<ActivitiService.FormFieldDefinition> formFieldDefinitions;
		
		try
		{
			if (processId != null)
			{
				formFieldDefinitions = this.activitiService.getFormFieldDefinitions(processId);
			}
			else
			{
				// This WebScriptException is thrown inside the try but is not one of the caught
				// types, so it propagates unchanged as a 400.
				throw new WebScriptException(Status.STATUS_BAD_REQUEST, "A process definition ID must be specified");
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

		if (!includeReadOnly)
		{
			for (int i = 0; i < formFieldDefinitions.size(); i++)
			{
				if (formFieldDefinitions.get(i).isReadOnly())
				{
					// Removal edits the service's list in place, so that list must support remove;
					// for [readOnly, readOnly, writable] both read-only entries are removed at
					// index 0 and only the writable one remains.
					formFieldDefinitions.remove(i);
					// Stay on the same index, the next element has moved into it
					i--;
				}
			}
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("formFieldDefinitions", formFieldDefinitions);

		return model;
	}
}
