/*
 * Carries out each service call as one or more JSON requests to Activiti's api/enterprise/
 * resources through the injected client. Every request goes through request, which sends the body,
 * rejects any status outside 200 to 299 and parses the answer; data then unwraps the "data" array
 * of list answers. startProcessById may first POST the document as content and put its id among
 * the form values, and getRunningProcessInstanceIdsForNodeRef later finds that content again by
 * node and repository name. The three collaborators come from the setters and are used without
 * null checks, so all must be set before the first call.
 */
package com.welvaren.alfresco.service.impl;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;
import com.welvaren.alfresco.client.ActivitiClient;
import com.welvaren.alfresco.client.ActivitiClientResponse;
import com.welvaren.alfresco.service.ActivitiNotFoundException;
import com.welvaren.alfresco.service.ActivitiService;
import com.welvaren.alfresco.service.RemoteActivitiException;
import com.welvaren.alfresco.sso.ActivitiParameters;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.extensions.surf.util.URLEncoder;

/**
 * Works with Activiti through its enterprise REST API, as the current user.
 */
public class ActivitiServiceImpl implements ActivitiService
{
	/**
	 * Prefixed to every resource in request, so the methods pass only what follows it, such as
	 * "users?filter=x".
	 */
	private static final String API = "api/enterprise/";

	private ActivitiClient activitiClient;
	private NodeService nodeService;
	private ActivitiParameters activitiParameters;

	public void setActivitiClient(ActivitiClient activitiClient)
	{
		this.activitiClient = activitiClient;
	}

	public void setNodeService(NodeService nodeService)
	{
		this.nodeService = nodeService;
	}

	public void setActivitiParameters(ActivitiParameters activitiParameters)
	{
		this.activitiParameters = activitiParameters;
	}

	public List<AppDefinition> getAppDefinitions() throws ActivitiAuthenticationException, RemoteActivitiException
	{
		List<AppDefinition> appDefinitions = new ArrayList<AppDefinition>();
		// optLong gives 0 and optString gives "" when an app lacks the property, so a partial
		// answer still yields an entry.
		for (JSONObject app : data(request("GET", "runtime-app-definitions", null)))
		{
			appDefinitions.add(new AppDefinition(app.optLong("id"), app.optString("name")));
		}
		return appDefinitions;
	}

	public List<ProcessDefinition> getProcessDefinitions(Long appDefinitionId) throws ActivitiAuthenticationException, RemoteActivitiException
	{
		// With appDefinitionId 5 this is "process-definitions?latest=true&appDefinitionId=5"; with
		// null only latest=true is sent, which covers all apps.
		String resource = "process-definitions?latest=true" + (appDefinitionId != null ? "&appDefinitionId=" + appDefinitionId : "");
		List<ProcessDefinition> processDefinitions = new ArrayList<ProcessDefinition>();
		for (JSONObject definition : data(request("GET", resource, null)))
		{
			processDefinitions.add(new ProcessDefinition(definition.optString("id"), definition.optString("key"), definition.optString("name")));
		}
		return processDefinitions;
	}

	public String resolveProcessDefinitionKey(String processDefinitionIdOrKey) throws ActivitiAuthenticationException,
			RemoteActivitiException, ActivitiNotFoundException
	{
		// Only latest definitions are listed, so the id of an older version is not found and ends
		// in the exception. In the answer's order the first definition whose id or key equals the
		// argument wins: "archive" or "archive:1:9" both give "archive:1:9". Since optString never
		// gives null, a null argument matches nothing and also throws.
		for (ProcessDefinition definition : getProcessDefinitions(null))
		{
			if (definition.getId().equals(processDefinitionIdOrKey) || definition.getKey().equals(processDefinitionIdOrKey))
			{
				return definition.getId();
			}
		}
		throw new ActivitiNotFoundException("No process definition has the id or key " + processDefinitionIdOrKey);
	}

	public List<FormFieldDefinition> getFormFieldDefinitions(String processDefinitionId) throws ActivitiAuthenticationException,
			RemoteActivitiException
	{
		List<FormFieldDefinition> fields = new ArrayList<FormFieldDefinition>();
		// The id goes into the path unencoded; a start form without "fields" leaves the list
		// empty.
		addFields(fields, request("GET", "process-definitions/" + processDefinitionId + "/start-form", null).optJSONArray("fields"));
		return fields;
	}

	/**
	 * Adds the fields of the array, and those inside its containers in the order of their columns.
	 */
	private void addFields(List<FormFieldDefinition> fields, JSONArray array)
	{
		// Checking array for null in the loop condition covers both a form without fields and a
		// container column that is not an array.
		for (int i = 0; array != null && i < array.length(); i++)
		{
			// An item that is not an object becomes an empty one and is then added as a field with
			// empty id, name and type.
			JSONObject field = array.optJSONObject(i, new JSONObject());
			JSONObject columns = field.optJSONObject("fields");
			// A container without a "fields" object is not expanded but added as an ordinary field
			// of type "container".
			if ("container".equals(field.optString("type")) && columns != null)
			{
				// The TreeSet orders column names as strings, so columns "2" and "1" give the
				// fields of "1" first; "10" would come before "2".
				for (String column : new TreeSet<String>(columns.keySet()))
				{
					addFields(fields, columns.optJSONArray(column));
				}
			}
			else
			{
				JSONObject params = field.optJSONObject("params");
				// params becomes a plain Java map of its JSON content, or null when the field has
				// none.
				fields.add(new FormFieldDefinition(field.optString("id"), field.optString("name"), field.optString("type"),
						field.optBoolean("readOnly"), params == null ? null : params.toMap()));
			}
		}
	}

	public WorkflowUser getWorkflowUser(String userId) throws ActivitiAuthenticationException, RemoteActivitiException
	{
		// Activiti's filter can return partial matches, so only a user whose email or externalId
		// equals userId exactly is taken, the first one in the answer.
		for (JSONObject user : data(request("GET", "users?filter=" + URLEncoder.encodeUri(userId), null)))
		{
			if (userId.equals(user.optString("email")) || userId.equals(user.optString("externalId")))
			{
				return new WorkflowUser(user.optLong("id"), user.optString("email"), user.optString("firstName"), user.optString("lastName"));
			}
		}
		return null;
	}

	public WorkflowGroup getWorkflowGroup(String groupName) throws ActivitiAuthenticationException, RemoteActivitiException
	{
		// As for users, the filter only narrows the list; the name must match exactly, letter case
		// included.
		for (JSONObject group : data(request("GET", "groups?filter=" + URLEncoder.encodeUri(groupName), null)))
		{
			if (groupName.equals(group.optString("name")))
			{
				return new WorkflowGroup(group.optLong("id"), group.optString("name"));
			}
		}
		return null;
	}

	/**
	 * Users and groups among the values go to Activiti as objects with their id.
	 */
	public void startProcessById(String processDefinitionId, String name, Map<String, Object> values, DocumentContext context)
			throws ActivitiAuthenticationException, RemoteActivitiException
	{
		// A null map gives an empty object, so the instance is started with no form values.
		JSONObject formValues = new JSONObject(values != null ? values : new HashMap<String, Object>());
		if (context != null)
		{
			JSONObject content = new JSONObject();
			// The node's cm:name becomes the name of the content in Activiti.
			content.put("name", nodeService.getProperty(context.getNodeRef(), QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "name")));
			content.put("link", context.isLink());
			// source and sourceId are what getRunningProcessInstanceIdsForNodeRef compares later;
			// content created under another repository name is not found again.
			content.put("source", activitiParameters.getAlfrescoRepositoryName());
			content.put("sourceId", context.getNodeRef().toString());
			// The content must exist before the instance starts, since the form field is given its
			// id as value; the content id replaces any value the caller put under the same field.
			formValues.put(context.getFieldId(), request("POST", "content", content).opt("id"));
		}
		JSONObject instance = new JSONObject();
		instance.put("processDefinitionId", processDefinitionId);
		instance.put("name", name);
		instance.put("values", formValues);
		// The answer describing the new instance is not used.
		request("POST", "process-instances", instance);
	}

	public List<Long> getRunningProcessInstanceIdsForNodeRef(NodeRef nodeRef, boolean linkedOnly) throws ActivitiAuthenticationException,
			RemoteActivitiException
	{
		List<Long> processInstanceIds = new ArrayList<Long>();
		// One query for running instances, then one field-content request per instance, so the
		// number of calls grows with the running instances.
		for (JSONObject instance : data(request("POST", "process-instances/query", new JSONObject().put("state", "running"))))
		{
			String instanceId = instance.optString("id");
			for (JSONObject content : data(request("GET", "process-instances/" + instanceId + "/field-content", null)))
			{
				// A match needs the same node string and the same repository name; with
				// linkedOnly, content that was copied (link false) is skipped.
				if (nodeRef.toString().equals(content.optString("sourceId"))
						&& content.optString("source").equals(activitiParameters.getAlfrescoRepositoryName())
						&& (!linkedOnly || content.optBoolean("link")))
				{
					processInstanceIds.add(Long.valueOf(instanceId));
					// Stops at the first matching content, so an instance holding the node on
					// several fields is listed once.
					break;
				}
			}
		}
		return processInstanceIds;
	}

	public void cancelProcessInstance(Long processInstanceId) throws ActivitiAuthenticationException, RemoteActivitiException
	{
		request("DELETE", "process-instances/" + processInstanceId, null);
	}

	private List<JSONObject> data(JSONObject response) throws RemoteActivitiException
	{
		// A list answer without a "data" array is treated as an error rather than as an empty
		// list.
		JSONArray array = response.optJSONArray("data");
		if (array == null)
		{
			throw new RemoteActivitiException("The answer of Activiti holds no data");
		}
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
		{
			// Entries that are not objects become empty ones, whose optString calls then give ""
			// and match nothing.
			items.add(array.optJSONObject(i, new JSONObject()));
		}
		return items;
	}

	/**
	 * Makes the call and reads its JSON answer, an empty object when there is none. The response is
	 * always closed.
	 */
	private JSONObject request(String method, String resource, JSONObject body) throws ActivitiAuthenticationException,
			RemoteActivitiException
	{
		Map<String, String> headers = new HashMap<String, String>();
		// Both headers go on every call, GET and DELETE included, even when there is no body.
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		ActivitiClientResponse response = null;
		try
		{
			response = activitiClient.doRequest(method, API + resource, headers,
					body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
			// Thrown inside the try so that the finally still closes the response; a 404 on a GET
			// gives "Activiti answered a GET to <resource> with status 404".
			if (response.getStatus() < 200 || response.getStatus() > 299)
			{
				throw new RemoteActivitiException("Activiti answered a " + method + " to " + resource + " with status " + response.getStatus(),
						response.getStatus());
			}
			// A missing stream or empty body, as a DELETE may give, yields an empty object; a body
			// that is JSON but not an object fails in the JSONObject constructor with a
			// JSONException.
			String text = response.getResponseStream() == null ? ""
					: new String(IOUtils.toByteArray(response.getResponseStream()), StandardCharsets.UTF_8);
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		}
		catch (IOException | JSONException e)
		{
			throw new RemoteActivitiException("Error communicating with Activiti when making a " + method + " to " + resource + ": "
					+ e.getMessage(), e);
		}
		finally
		{
			// response is still null when doRequest itself threw, so there is nothing to close.
			if (response != null)
			{
				response.close();
			}
		}
	}
}
