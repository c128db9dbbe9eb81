package com.welvaren.alfresco.webscript;

import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Base class for Activiti webscripts (Activiti webscripts should be used only if the module switch is set).
 *
 */
@Deprecated
public class ActivitiDeclarativeWebScript extends DeclarativeWebScript {
	protected boolean enabled = false;

    public void setEnabled(String enabled) {
		// Only "true", in any case, enables the webscript. A null or any other value leaves it
		// disabled.
		this.enabled = "true".equalsIgnoreCase(enabled);
	}
    
    /**
     * A disabled module answers 404, as if the webscript did not exist.
     */
    public static void checkModuleIsEnabled(boolean enabled) {
    	if (!enabled) {
    		throw new WebScriptException(Status.STATUS_NOT_FOUND,
    				"Activiti Repository Connector has not been enabled with activitiRepoConnector.enabled=true");
    	}
	}

}
