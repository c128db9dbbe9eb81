/*
 * Cancels Activiti process instances for an Alfresco action through the injected ActivitiService,
 * which must be set with setActivitiService before the action runs. When the optional process-id
 * parameter is present, only that instance is cancelled. Otherwise the service is asked for the
 * running instance IDs linked to the actioned node, and each one is cancelled in turn. Service
 * exceptions are rethrown as WebScriptException, and authentication failures carry a 401 status.
 */
package com.welvaren.alfresco.action;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;
import com.welvaren.alfresco.service.ActivitiService;
import com.welvaren.alfresco.service.RemoteActivitiException;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.extensions.webscripts.WebScriptException;

@Deprecated
public class CancelProcessAction extends ActionExecuterAbstractBase
{
    private ActivitiService activitiService;
    
    public static String NAME = "activiti-cancel-process";
    /**
     * Key read in executeImpl and declared in addParameterDefinitions, so both places must use
     * this same string.
     */
    private static final String PARAM_PROCESS_ID = "process-id";
    
    private static Log logger = LogFactory.getLog(CancelProcessAction.class);
    
    /**
     * @param activitiService
     *            the activitiService to set
     */
    public void setActivitiService(ActivitiService activitiService)
    {
        this.activitiService = activitiService;
    }
    
    
    @Override
    public void executeImpl(Action action, NodeRef actionedUponNodeRef)
    {
        // The cast relies on the value being stored as a Long, which matches the LONG type
        // declared for this parameter. An absent parameter gives null and selects the cancel-all
        // branch.
        Long processId = (Long) action.getParameterValue(PARAM_PROCESS_ID);
        
        try
        {
            // if there's a process ID passed in, cancel that precise process
            if (processId != null)
            {
                logger.info("Attempting to cancel process with ID " + processId);
                this.activitiService.cancelProcessInstance(processId);
            }
            else
            {
                // if there's no process ID passed in, cancel all associated processes
                List<Long> processIds = this.activitiService.getRunningProcessInstanceIdsForNodeRef(actionedUponNodeRef, false);
                // An empty list cancels nothing. A failure on one ID leaves the loop at once, so
                // later IDs are not attempted.
                for (Long docProcessId : processIds)
                {
                    logger.info("Attempting to cancel process with ID " + docProcessId);
                    this.activitiService.cancelProcessInstance(docProcessId);
                }
            }
        }
        catch (ActivitiAuthenticationException aae)
        {
            // Authentication refusals map to HTTP 401 so callers can tell them apart from other
            // remote errors.
            throw new WebScriptException(HttpServletResponse.SC_UNAUTHORIZED, "Activiti refused the request due to the user not being " +
                    "properly authenticated", aae);
        }
        catch (RemoteActivitiException rae)
        {
            throw new WebScriptException("Error communicating with Activiti: " + rae.getMessage(), rae);
        }
    }
    
    
    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList)
    {
        // The bundle must be registered before getParamDisplayLabel resolves the label below.
        I18NUtil.registerResourceBundle("alfresco.extension.activiti-actions-i18n");
        
        // Declared not mandatory, which is what allows the cancel-all path when no ID is given.
        paramList.add(new ParameterDefinitionImpl(PARAM_PROCESS_ID, DataTypeDefinition.LONG, false,
                getParamDisplayLabel(PARAM_PROCESS_ID)));
    }

}
