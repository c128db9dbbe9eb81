/*
 * Starts an Activiti process for the node an Alfresco action runs on. executeImpl first turns the
 * form-values parameter (a Map, or a string holding a JSON object) into a String-keyed map. It
 * then fills ${prefix:name} tokens in string values and in the process name from the node's
 * properties. It resolves the definition ID or key, checks that the node's site allows that
 * process, and converts people, group, date and upload fields using the remote form definitions.
 * Finally it calls startProcessById with an optional document context. All four services come from
 * setters and must be set before execution.
 */
package com.welvaren.alfresco.action;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;
import com.welvaren.alfresco.service.ActivitiNotFoundException;
import com.welvaren.alfresco.service.ActivitiService;
import com.welvaren.alfresco.service.ActivitiSiteService;
import com.welvaren.alfresco.service.RemoteActivitiException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.extensions.surf.util.I18NUtil;

@Deprecated
public class ExecuteProcessAction extends ActionExecuterAbstractBase
{
    private ActivitiService activitiService;
    private ActivitiSiteService activitiSiteService;
    private NodeService nodeService;
    private NamespacePrefixResolver namespacePrefixResolver;
    
    public static final String NAME = "activiti-start-process";
    
    public static final String PARAM_PROCESS_ID = "process-definition-id";
    public static final String PARAM_PROCESS_NAME = "process-name";
    public static final String PARAM_FORMFIELD_ID = "file-formfield-id";
    public static final String PARAM_FORM_VALUES = "form-values";
    
    private static Log logger = LogFactory.getLog(ExecuteProcessAction.class);
    
    /**
     * @param activitiService
     *            the activitiService to set
     */
    public void setActivitiService(ActivitiService activitiService)
    {
        this.activitiService = activitiService;
    }
    
    /**
     * @param activitiSiteService the activitiSiteService to set
     */
    public void setActivitiSiteService(ActivitiSiteService activitiSiteService)
    {
        this.activitiSiteService = activitiSiteService;
    }
    
    /**
     * @param nodeService the nodeService to set
     */
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
    
    /**
     * @param namespacePrefixResolver the namespacePrefixResolver to set
     */
    public void setNamespacePrefixResolver(NamespacePrefixResolver namespacePrefixResolver)
    {
        this.namespacePrefixResolver = namespacePrefixResolver;
    }
    
    @Override
    public void executeImpl(Action action, NodeRef actionedUponNodeRef)
    {
        // May hold a definition ID or a key; resolveProcessDefinitionKey below turns it into the
        // ID used for every later call.
        String processIdOrKey = (String) action.getParameterValue(PARAM_PROCESS_ID);
        String processName = (String) action.getParameterValue(PARAM_PROCESS_NAME);
        String contentFormFieldId = (String) action.getParameterValue(PARAM_FORMFIELD_ID);
        // Declared as ANY, so it may arrive as a Map, a String or something else. Any other type
        // leaves formValues null, and no form values are sent.
        Object inputFormValues = action.getParameterValue(PARAM_FORM_VALUES);
        Map<String, Object> formValues = null;
        
        if (inputFormValues instanceof Map)
        {
            // copy into a hashmap
            formValues = new HashMap<String, Object>();
            // Entries whose key is not a String are dropped; their values are copied as they are.
            for (Object key : ((Map) inputFormValues).keySet())
            {
                // only add entries with String keys
                if (key instanceof String)
                    formValues.put((String) key, ((Map) inputFormValues).get(key));
            }
        }
        else if (inputFormValues instanceof String)
        {
            // assume it is a JSON string and process it
            try
            {
                // Only a top-level JSON object is used. Any other JSON value leaves formValues
                // null. A parse error is logged and fails the action.
                JSONTokener tokener = new JSONTokener((String) inputFormValues);
                // Only the first JSON value is read. For example, "[1]" yields a JSONArray, which
                // fails the instanceof test and leaves formValues null.
                Object formValueParams = tokener.nextValue();
                if (formValueParams instanceof JSONObject)
                {
                    formValues = new HashMap<String, Object>();
                    // populate parameter map
                    Iterator<String> keys = ((JSONObject) formValueParams).keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        // Values stay as the JSON library's objects, so only JSON strings get
                        // property substitution below; numbers, booleans and nested objects pass
                        // through unchanged.
                        formValues.put(key, ((JSONObject) formValueParams).get(key));
                    }
                }
            }
            catch (JSONException jsone)
            {
                logger.error("Error while parsing JSON string", jsone);
                throw new AlfrescoRuntimeException("Error while parsing JSON string: " + jsone.getMessage(), jsone);
            }
        }
        
        // substitute any propery values into form params
        if (formValues != null)
        {
            // Putting a new value for a key that already exists is not a structural change, so
            // updating the map while iterating its entry set is allowed here.
            for (Map.Entry<String, Object> entry : formValues.entrySet())
            {
                // perform replacement on any String values
                if (entry.getValue() instanceof String)
                {
                    // Throws IllegalArgumentException for a token naming a property the node
                    // lacks, which aborts the action before any remote call.
                    String replacement = replacePropertyValues((String) entry.getValue(), actionedUponNodeRef);
                    // don't bother adding to map if they are identical
                    if (!replacement.equals(entry.getValue()))
                        formValues.put(entry.getKey(), replacement);
                }
            }
        }
        
        // perform name substitution on process name
        processName = replacePropertyValues(processName, actionedUponNodeRef);
        
        // The three service exception types caught below are each rethrown as
        // AlfrescoRuntimeException with the cause attached.
        try
        {
            // resolve process definition key
            String processId = this.activitiService.resolveProcessDefinitionKey(processIdOrKey);
            
            // verify process ID can be used
            SiteInfo siteInfo = this.activitiSiteService.getSiteInfo(actionedUponNodeRef);
            // A node outside any site (null SiteInfo) skips the per-site allow check.
            if (siteInfo != null && !this.activitiSiteService.siteAllowsProcessId(siteInfo.getShortName(), processId))
            {
                throw new AlfrescoRuntimeException("Process ID " + processId + " cannot be used within this site");
            }
            
            // convert any userid or groupid values into their appropriate forms
            if (formValues != null)
            {
                // Field definitions are fetched only when there are form values to convert.
                List<ActivitiService.FormFieldDefinition> fieldDefinitions = activitiService.getFormFieldDefinitions(processId);
                
                for (ActivitiService.FormFieldDefinition fieldDefinition : fieldDefinitions)
                {
                    String fieldId = fieldDefinition.getId();
                    String fieldType = fieldDefinition.getType();
                    // Values are matched to definitions by field ID; supplied values with no
                    // matching definition are sent unchanged.
                    Object inputValue = formValues.get(fieldId);
                    
                    // When the ID, type or value is null, control falls to the upload branch. So
                    // an upload field with no supplied value gets its definition params merged in,
                    // overwriting any same-named keys.
                    if (fieldId != null && fieldType != null && inputValue != null)
                    {
                        if (fieldType.equals("people"))
                        {
                            // The value must be a String here. If no user is found, the raw string
                            // is kept.
                            ActivitiService.WorkflowUser user = this.activitiService.getWorkflowUser((String) inputValue);
                            if (user != null)
                            {
                                formValues.put(fieldId, user);
                            }
                        }
                        else if (fieldType.equals("functional-group"))
                        {
                            ActivitiService.WorkflowGroup group = this.activitiService.getWorkflowGroup((String) inputValue);
                            if (group != null)
                            {
                                formValues.put(fieldId, group);
                            }
                        }
                        else if (fieldType.equals("date"))
                        {
                            String dateStr = (String) inputValue;
                            DateTime dateValue;
                            // A leading "P" marks an ISO8601 period. For example, "P7D" becomes
                            // the current moment in the JVM's default zone plus seven days.
                            if (dateStr.startsWith("P"))
                            {
                                // the date string is ISO8601 representation of a period
                                Period period = Period.parse(dateStr);
                                // create a DateTime with todays date
                                DateTime dt = new DateTime();
                                // add the calculated period to todays date
                                dateValue = dt.plus(period);
                            }
                            else
                            {
                                // assume the date string is parseable by JodaTime ISODateTimeFormat (subset of
                                // ISO8601)
                                DateTimeFormatter fmt = ISODateTimeFormat.dateTimeParser();
                                // An unparseable string throws IllegalArgumentException, which is
                                // not caught in this method.
                                dateValue = DateTime.parse(dateStr, fmt);
                            }
                            // Both branches store the result as text in the
                            // yyyy-MM-dd'T'HH:mm:ss.SSSZZ pattern, replacing the input string.
                            formValues.put(fieldId, ISODateTimeFormat.dateTime().print(dateValue));
                        }
                    }
                    else if ("upload".equals(fieldType) && (null != fieldDefinition.getParams()))
                    {
                        formValues.putAll(fieldDefinition.getParams());
                    }
                }
            }
            
            // check the document context
            ActivitiService.DocumentContext context = null;
            // A document context is built only when a form field ID for the content is given.
            // Otherwise context stays null.
            if (contentFormFieldId != null)
            {
                if (formValues != null && !formValues.isEmpty() && formValues.containsKey("link"))
                {
                    // The "link" value must be a Boolean, as JSON true or false parses to; a
                    // String would fail this cast.
                    boolean isLink = (Boolean) formValues.get("link");
                    context = new ActivitiService.DocumentContext(actionedUponNodeRef, contentFormFieldId, isLink);
                    logger.info("Adding content item " + actionedUponNodeRef + " to field " + contentFormFieldId + " smth " + isLink);
                } else {
                    context = new ActivitiService.DocumentContext(actionedUponNodeRef, contentFormFieldId);
                    logger.info("Adding content item " + actionedUponNodeRef + " to field " + contentFormFieldId);
                }
            }
            
            // formValues and context may both be null at this point.
            this.activitiService.startProcessById(processId, processName, formValues, context);
        }
        catch (ActivitiAuthenticationException aae)
        {
            // Authentication refusal from the service.
            throw new AlfrescoRuntimeException("Activiti refused the request due to the user not being " +
                    "properly authenticated", aae);
        }
        catch (RemoteActivitiException rae)
        {
            // Any other failure talking to the service, with its message appended.
            throw new AlfrescoRuntimeException("Error communicating with Activiti: " + rae.getMessage(), rae);
        }
        catch (ActivitiNotFoundException anfe)
        {
            // Raised when no usable process definition is found for the given ID or key.
            throw new AlfrescoRuntimeException("Could not find any available process definitions: " + anfe.getMessage(), anfe);
        }
    }
    
    /**
     * Replaces each {name}, {prefix:name} or ${prefix:name} token in input with the node's
     * property value as text. For example, "${cm:title}" uses the cm prefix's namespace, and
     * "{title}" uses the content model namespace. Input with no tokens is returned unchanged.
     * Every token must resolve, or IllegalArgumentException is thrown.
     */
    private String replacePropertyValues(String input, NodeRef node)
    {
        StringBuffer sb = new StringBuffer();
        // Group 1 is greedy, so "{cmtitle}" gives group 1 "cmtitle" and an empty group 2, that is,
        // no prefix.
        Pattern pattern = Pattern.compile("\\$?\\{(\\w+):?(\\w*)\\}");
        
        Matcher matcher = pattern.matcher(input);
        while (matcher.find())
        {
            String prefix = null,
                   localName;
            // An empty group 2 means no colon and name were matched, so group 1 is the local name.
            // "{cm:}" therefore looks up a property named "cm".
            if (!matcher.group(2).isEmpty())
            {
                prefix = matcher.group(1);
                localName = matcher.group(2);
            } else {
                localName = matcher.group(1);
            }
            
            // look up the property value on the node
            Map<QName, Serializable> nodeProperties = this.nodeService.getProperties(node);
            String namespaceUri;
            if (prefix != null)
                namespaceUri = this.namespacePrefixResolver.getNamespaceURI(prefix);
            else
                namespaceUri = NamespaceService.CONTENT_MODEL_1_0_URI;
            // The prefix's URI comes from namespacePrefixResolver; unprefixed tokens use the
            // content model URI.
            QName keyQName = QName.createQName(namespaceUri, localName);
            String replacement = null;
            if (nodeProperties.get(keyQName) != null)
                replacement = nodeProperties.get(keyQName).toString();
            // A property that the node does not have, or that is null, is an error rather than an
            // empty replacement.
            if (replacement == null)
                throw new IllegalArgumentException("Template contains unmapped key: " + matcher.group(0));
            
            // quoteReplacement makes any $ or \ in the property value literal rather than a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last token; with no tokens this is the whole input.
        matcher.appendTail(sb);
        return sb.toString();
    }
    
    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList)
    {
        I18NUtil.registerResourceBundle("alfresco.extension.activiti-actions-i18n");
        
        // The ID or key and the process name are mandatory; the form field ID and form values are
        // optional.
        paramList.add(new ParameterDefinitionImpl(PARAM_PROCESS_ID, DataTypeDefinition.TEXT, true,
                getParamDisplayLabel(PARAM_PROCESS_ID)));
        paramList.add(new ParameterDefinitionImpl(PARAM_PROCESS_NAME, DataTypeDefinition.TEXT, true,
                getParamDisplayLabel(PARAM_PROCESS_NAME)));
        paramList.add(new ParameterDefinitionImpl(PARAM_FORMFIELD_ID, DataTypeDefinition.TEXT, false,
                getParamDisplayLabel(PARAM_FORMFIELD_ID)));
        // ANY is what lets callers pass either a Map or a JSON string for form values.
        paramList.add(new ParameterDefinitionImpl(PARAM_FORM_VALUES, DataTypeDefinition.ANY, false,
                getParamDisplayLabel(PARAM_FORM_VALUES)));
    }
}
