/*
 * Exchanges a shared secret and a username for an Alfresco authentication ticket. The JSON request
 * body is parsed first, then the secret is compared with the configured one, then the user must
 * exist, and only then is a ticket fetched and put into the model. Each failed step ends the
 * request with a WebScriptException. A wrong secret and an unknown user give the same 401 message,
 * so the response does not reveal which of the two failed.
 */
package com.welvaren.alfresco.sso;

import com.welvaren.alfresco.webscript.ActivitiDeclarativeWebScript;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.repo.security.authentication.TicketComponent;
import org.alfresco.service.cmr.security.PersonService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

@Deprecated
public class AlfrescoTicketPost extends ActivitiDeclarativeWebScript
{
    private static final Log logger = LogFactory.getLog(AlfrescoTicketPost.class);
  
    private ActivitiParameters activitiParameters;
    private PersonService personService;
    private TicketComponent ticketComponent;
  
    public void setActivitiParameters(ActivitiParameters activitiParameters) 
    {
	this.activitiParameters = activitiParameters;
    }
  
    public void setPersonService(PersonService personService) 
    {
        this.personService = personService;
    }
  
    public void setTicketComponent(TicketComponent ticketComponent) 
    {
        this.ticketComponent = ticketComponent;
    }
    
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) 
    {
    	//check to make sure Activiti module is enabled
    	checkModuleIsEnabled(enabled);  
    
    	HashMap<String, Object> model = new HashMap<String, Object>();
    	
    	JSONObject json = null;
    	String secret;
    	String username;
    	
    	try {
    		// A missing body, unparsable JSON or an absent 'username' or 'secret' field all end in
    		// the same 400 response.
    		json = new JSONObject(req.getContent().getContent());
    		secret = json.getString("secret");
    		username = json.getString("username");
    	} catch (Exception e) {
    		throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Could not find the 'username' and/or 'secret' attribute in the json body");
    	}
    	
    	// An empty secret is rejected with 400 before any comparison, e.g.
    	// {"secret":"","username":"x"}.
    	if (secret != null && secret.length() > 0) {
    		if(!verifySecret(secret)) {
	    		if(logger.isTraceEnabled()) {
	    			logger.trace("The secret specified by activiti does not match the one specified in activiti.secret");
	    		}
	    		// Don't provide too much information
	    		throw new WebScriptException(HttpServletResponse.SC_UNAUTHORIZED, "Username or secret is incorrect");
    		}
    	} else {
    		throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Could not find a value for the 'secret' attribute in the json body");
    	}
    	
    	// Checked only after the secret, so a caller without the right secret never learns
    	// anything from the user lookup.
    	if(!personService.personExists(username)){
    		if(logger.isTraceEnabled()) {
    			logger.trace("User with username '"+username+"' does not exist");
    		}
    		// Don't provide too much information
    		throw new WebScriptException(HttpServletResponse.SC_UNAUTHORIZED, "Username or secret is incorrect");
    	}
    	
    	// The true argument lets the ticket component create a ticket when the user has none; the
    	// ticket is then passed to validateTicket before being returned in the model.
    	String ticket = ticketComponent.getCurrentTicket(username, true);
    	ticketComponent.validateTicket(ticket);
          
    	model.put("ticket", ticket);
        return model;
    }

    private boolean verifySecret(String secret) throws WebScriptException {
    	String expected = activitiParameters.getSecret();
    	// With no secret configured, verification fails for every request, and each request gets
    	// 401.
    	if (expected == null) {
    		return false;
    	}
    	// Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend
    	// on where the first differing byte is.
    	return MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }
    
}
