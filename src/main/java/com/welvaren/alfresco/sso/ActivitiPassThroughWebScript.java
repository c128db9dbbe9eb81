package com.welvaren.alfresco.sso;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;
import com.welvaren.alfresco.client.ActivitiClient;
import com.welvaren.alfresco.client.ActivitiClientResponse;
import com.welvaren.alfresco.webscript.ActivitiDeclarativeWebScript;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.Content;
import org.springframework.extensions.surf.util.URLEncoder;
import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;

/**
 * Standard Activiti Webscript that will map a URL
 * into a pass-through call to the real Activiti
 * application.
 *
 */
@Deprecated
public class ActivitiPassThroughWebScript extends AbstractWebScript
{
    private static Log logger = LogFactory.getLog(ActivitiPassThroughWebScript.class);
    
    /** Header with content to return in response stream */
    private final static String HEADER_CONTENT = "Content";

    private ActivitiParameters activitiParameters;
    private ActivitiClient activitiClient;
    /**
     * Stays false unless setEnabled receives "true" in any letter case; any other value, including
     * null, disables the module.
     */
    private boolean enabled = false;
    private List<String> whitelist;
    
    
    /**
     * Sets the configured Activiti Client for use by the webscript
     */
    public void setActivitiClient(ActivitiClient activitiClient)
    {
        this.activitiClient = activitiClient;
    }

    /**
     * Sets the configured Activiti Parameters for use by the webscript
     */
    public void setActivitiParameters(ActivitiParameters activitiParameters)
    {
        this.activitiParameters = activitiParameters;
    }
    
    /**
     * Sets the resource prefixes that may be passed through to Activiti
     */
    public void setWhitelist(List<String> whitelist)
    {
        this.whitelist = whitelist;
    }
    
    /**
     * Whether or not the integration module is enabled
     */
    public void setEnabled(String enabled)
    {
        this.enabled = "true".equalsIgnoreCase(enabled);
    }

	@Override
    public void execute(WebScriptRequest req, WebScriptResponse res)
            throws IOException
    {
	    //check to make sure Activiti module is enabled
	    ActivitiDeclarativeWebScript.checkModuleIsEnabled(enabled);

	    // Retrieve the full URL to pass through from the path info
	    String activitiResource = req.getPathInfo();
	    // The path must begin with the configured proxy base, otherwise the bean is wired to a URL
	    // it cannot map and a 500 is returned.
	    if (!activitiResource.startsWith(activitiParameters.getWebscriptProxyBase()))
	    {
	    	throw new WebScriptException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Misconfigured webscript is using the passthrough webscript bean.");
	    }
	    // E.g. with base "/proxy" the path "/proxy/api/x" becomes "/api/x".
	    activitiResource = activitiResource.substring(activitiParameters.getWebscriptProxyBase().length());
	    
	    // Pass through the query string
        String queryString = req.getQueryString();
        StringBuffer qs = new StringBuffer();

        // The query string is rebuilt from parameters whose name literally appears in the query
        // string, so values that come only from a form body are not forwarded. alf_ticket is
        // always dropped. Values are URI-encoded again; names are appended as they are.
        for (String p : req.getParameterNames()) {
            if (!p.equals("alf_ticket") && parameterExistsInQueryString(p, queryString))
            {
                if (qs.length() > 0) {qs.append("&");}
                qs.append(p);
                qs.append("=");
                qs.append(URLEncoder.encodeUri(req.getParameter(p)));
            }
        }
        if (qs.length() > 0)
        {
            activitiResource += "?" + qs.toString();
        }
        
        // Check request against whitelist
        boolean found = false;
        // Entries are matched by prefix against the resource including its query string, before
        // the leading slash is removed. An empty whitelist rejects every request with 403.
        for (String localBase : whitelist) {
        	if (activitiResource.startsWith(localBase)) {
        		found = true;
        		break;
        	}
        }
        if (!found) {
        	throw new WebScriptException(HttpServletResponse.SC_FORBIDDEN, "You are trying to execute a Activiti service that hasn't been explicitly allowed. Make sure the url exists in the whitelist for the webscript.");
        }
        
	    // Make sure the path is not absolute
	    if (activitiResource.startsWith("/"))
	    {
	        // The client receives a path relative to its own base.
	        activitiResource = activitiResource.substring(1);
	    }

        // Determine the request method used by Alfresco Web Framework
        String method = this.getDescription().getMethod();
        
        // Extract pertinent headers to pass to Activiti
        Map<String, String> headers = new HashMap<String, String>(req.getHeaderNames().length);
        // Only these headers are forwarded, matched in any letter case; cookies, Authorization and
        // all other headers are not passed on.
        String[] headerNames = req.getHeaderNames();
        for (int i = 0; i < headerNames.length; i++)
        {
            String headerName = headerNames[i];
            
            if (headerName.equalsIgnoreCase("Accept") ||
                headerName.equalsIgnoreCase("Accept-Encoding") ||
                headerName.equalsIgnoreCase("Accept-Language") ||
                headerName.equalsIgnoreCase("Cache-Control") ||
                headerName.equalsIgnoreCase("Connection") ||
                headerName.equalsIgnoreCase("Content-Type") ||
                headerName.equalsIgnoreCase("Pragma") ||
                headerName.equalsIgnoreCase("Content-Length"))
            {
                headers.put(headerName, req.getHeader(headerName));
            }
        }

        // Get the request body, if any
        Content reqContent = req.getContent();
        // Stays null when the request has no content or no stream; otherwise the whole body is
        // held in memory.
        byte[] bodyData = null;
        if (reqContent != null)
        {
            InputStream reqStream = reqContent.getInputStream();
            if (reqStream != null)
            {
                bodyData = IOUtils.toByteArray(reqStream);
                reqStream.close();
            }
        }
        
        ActivitiClientResponse response = null;
        InputStream responseStream = null;
        try
        {
            if (logger.isDebugEnabled()) logger.debug("Passing through "+method+" request to "+activitiResource);
            
            // Make the request to Activiti
            response = activitiClient.doRequest(method, activitiResource, headers, bodyData);
            
            // Set status code
            res.setStatus(response.getStatus());
        
            // Only deal with 'Content' headers
            for (Map.Entry<String, String> hdr : response.getResponseHeaders().entrySet())
            {
                // The match is case-sensitive, so only names such as Content-Type or
                // Content-Length are copied; Set-Cookie and other headers are not.
                if (hdr.getKey().startsWith(HEADER_CONTENT))
                {
                	res.addHeader(hdr.getKey(), hdr.getValue());
                }
            }
            
            // Get the response stream to read from
            responseStream = response.getResponseStream();
            
            // Stream the content
            long size = IOUtils.copy(responseStream, res.getOutputStream());
            
            if (logger.isDebugEnabled()) logger.debug("Sent response of "+size+" bytes");
        }
        catch (IOException e)
        {
            // Rethrown with the method and resource added to the message so the failing call can
            // be identified.
            throw new IOException("Error communicating with Activiti when making a "+method+" to "+activitiResource+" - "+e.getMessage(), e);
        }
        catch (ActivitiAuthenticationException e)
        {
        	throw new WebScriptException(HttpServletResponse.SC_UNAUTHORIZED, "Activiti refused the requesd due to the user not being properly authenticated", e);
        }
        catch (IllegalArgumentException e)
        {
        	// Any IllegalArgumentException raised in the try block is reported as 405 Method Not
        	// Allowed.
        	throw new WebScriptException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, e.getMessage(), e);
        }
        catch (Exception e)
        {
            // Any other exception becomes a WebScriptException with the default status.
            throw new WebScriptException("Error communicating with Activiti: " + e.getMessage(), e);
        }
        finally
        {
        	// Close the response
        	if (response != null)
        	{
        		// Runs on success and on every error path once a response has been obtained.
        		response.close();
        	}
        }
    }
    
    /**
     * Determines whether a parameter name exists in the query string.<br/>
     * Ensures that the given name is really the parameter and not a substring of some other parameter or the value of another parameter.
     * @param parameterName name of the parameter being sought
     * @param queryString the query string
     * @return true if the parameter is present in the query string
     */
    private boolean parameterExistsInQueryString(String parameterName, String queryString) {
    	// E.g. for name "a", "a=1&b=2" and "b=2&a=1" match, but "ba=1" and "b=a" do not. A
    	// parameter written without "=", or a request with no query string, is never matched.
    	String nameEquals = parameterName + "=";
    	return queryString != null && (queryString.startsWith(nameEquals) || queryString.contains("&" + nameEquals));
    }
}
