/*
 * Holds the outcome of one Activiti call: the status, the kept response headers, the unread body
 * stream, and the request whose connection backs that stream. The stream is valid only until
 * close(), which closes it quietly and releases the request's connection; the caller owns that
 * call.
 */
package com.welvaren.alfresco.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Wraps a response received by the {@link ActivitiClient}.
 */
@Deprecated
public class ActivitiClientResponse {

  private int status;
  private Map<String, String> responseHeaders = new HashMap<String, String>();
  private InputStream response;
  private HttpMethod request;

  public ActivitiClientResponse() {

  }

  /**
   * The request is kept only so close() can release its connection. With the no-arg constructor,
   * close() only closes the stream.
   */
  public ActivitiClientResponse(HttpMethod request) {
    this();
    this.request = request;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public Map<String, String> getResponseHeaders() {
    return responseHeaders;
  }

  public void addHeader(String name, String value) {
    responseHeaders.put(name, value);
  }

  public InputStream getResponseStream() {
    return response;
  }

  /**
   * Always decodes as UTF-8, whatever charset the response headers name. It wraps the same stream
   * that getResponseStream returns.
   */
  public Reader getResponseReader() throws UnsupportedEncodingException {
    return new BufferedReader(new InputStreamReader(response, "UTF-8"));
  }

  public void setResponseStream(InputStream response) {
    this.response = response;
  }

  public void close() {
    IOUtils.closeQuietly(response);
    if (request != null) {
      request.releaseConnection();
    }
  }
}
