/*
 * Builds the outgoing Commons HttpClient request for an Activiti REST call from a verb, a resource
 * path and an optional body. The target URL is the configured domain, then the base URL, then the
 * resource with its leading slash removed. activitiParameters must therefore be set before
 * generateRequest is called.
 */
package com.welvaren.alfresco.client;

import com.welvaren.alfresco.sso.ActivitiParameters;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class ActivitiClientBase {
  
  protected static Log logger = LogFactory.getLog(ActivitiClientBase.class);
  
  
  /**
   * Shared with subclasses; ActivitiClientImpl also reads the cookie name and integration settings
   * from it.
   */
  protected ActivitiParameters activitiParameters;
  
  public void setActivitiParameters(ActivitiParameters activitiParameters) {
    this.activitiParameters = activitiParameters;
  }
  
  /**
   * Returns null for any verb other than GET, POST, PUT or DELETE. Matching is case-sensitive, so
   * "get" also yields null, and callers treat null as a disallowed method.
   */
  protected HttpMethod generateRequest(String method, String activitiResource, byte[] bodyData) throws IOException, ActivitiAuthenticationException, IllegalArgumentException {

    // Remove any leading slash
    if (activitiResource.startsWith("/")) {
      activitiResource = activitiResource.substring(1);
    }
    String activitiUrl = activitiParameters.getDomain()
        + activitiParameters.getBaseUrl() + activitiResource;

    if (logger.isDebugEnabled()) {
      logger.debug("Local [" + method + "] url " + activitiResource + " will be mapped to Activiti url " + activitiUrl);
    }

    HttpMethod request = null;
    if (method.equals("GET")) {
      request = new GetMethod(activitiUrl);
    } else if (method.equals("POST")) {
      request = new PostMethod(activitiUrl);
    } else if (method.equals("PUT")) {
      request = new PutMethod(activitiUrl);
    } else if (method.equals("DELETE")) {
      request = new DeleteMethod(activitiUrl);
    }

    // A body is attached only for POST and PUT, and bodyData is ignored for GET and DELETE. A null
    // body leaves POST or PUT without an entity.
    if (request != null && bodyData != null && (request instanceof PostMethod || request instanceof PutMethod)) {

      // Attach body to request
      RequestEntity entity = new ByteArrayRequestEntity(bodyData);

      if (request instanceof PostMethod) {
        ((PostMethod) request).setRequestEntity(entity);
      } else {
        ((PutMethod) request).setRequestEntity(entity);
      }
    }

    return request;
  }
}
