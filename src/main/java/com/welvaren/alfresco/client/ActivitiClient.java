package com.welvaren.alfresco.client;

import java.io.IOException;
import java.util.Map;

/**
 * Client that can be used to communicate with the Activiti REST APIs.
 */
@Deprecated
public interface ActivitiClient {

  /**
   * Returns the response with its body unread; the caller must close it to release the connection.
   */
  ActivitiClientResponse doRequest(String method, String activitiResource, Map<String, String> headers, byte[] bodyData) throws IOException, ActivitiAuthenticationException, IllegalArgumentException;
}
