/*
 * Sends a request to Activiti on behalf of the currently authenticated Alfresco user,
 * authenticating with a remember-me cookie built from a per-user token pair. Tokens are looked up
 * in the AuthenticationComponent. When none are stored, getActivitiTokens posts the integration
 * secret to the integration service, stores the returned series and value, and uses them.
 * doRequest then builds the request via generateRequest, copies a fixed list of caller headers,
 * adds the cookie and CSRF headers, executes it, and returns an ActivitiClientResponse whose
 * stream the caller must close. A 401 reply drops the stored tokens so the next call fetches fresh
 * ones.
 */
package com.welvaren.alfresco.client;

import com.welvaren.alfresco.sso.AuthenticationComponent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of a client used to communicate with Activiti. 
 */
@Deprecated
public class ActivitiClientImpl extends ActivitiClientBase implements ActivitiClient {

  // Constants
  private static final String HEADER_CONTENT = "Content";

  /**
   * The token in this cookie matches X_CSRF_TOKEN_HEADER_VALUE, and the two are always sent
   * together on each request this class makes.
   */
  private static final String CSRF_TOKEN_COOKIE = "CSRF-TOKEN=88b1b678646d1b430794635c3a2108cc70";
  private static final String X_CSRF_TOKEN_HEADER_NAME = "X-CSRF-TOKEN";
  private static final String X_CSRF_TOKEN_HEADER_VALUE ="88b1b678646d1b430794635c3a2108cc70";

  // Components
  private AuthenticationComponent authenticationComponent;

  // Other fields
  private static Log logger = LogFactory.getLog(ActivitiClientImpl.class);

  /**
   * Must be set before doRequest; it stores, supplies and invalidates the token pairs per user.
   */
  public void setAuthenticationComponent(AuthenticationComponent authenticationComponent) {
    this.authenticationComponent = authenticationComponent;
  }

  /**
   * Perform a Activiti request
   */
  @Override
  public ActivitiClientResponse doRequest(String method, String activitiResource, Map<String, String> headers, 
                                          byte[] bodyData) throws IOException, ActivitiAuthenticationException, IllegalArgumentException {
    
    // Get current user and corresponding token (if available)
    String username = AuthenticationUtil.getFullyAuthenticatedUser();
    // A cached pair is reused. A null result triggers the exchange with Activiti, which also
    // stores the new pair for later calls.
    String[] tokens = authenticationComponent.getTokensByUser(username);
    if (tokens == null) {
      tokens = getActivitiTokens();
    }

    // Generate the request object. Null is returned when the method is not allowed for Activiti.
    HttpMethod request = generateRequest(method, activitiResource, bodyData);
    if (request == null) {
      throw new IllegalArgumentException("You are trying to access Activiti using an HTTP method that is not allowed: " + method);
    }

    // Copy headers from the request
    if (headers != null) {
      // Names are compared case-insensitively and forwarded with the caller's own casing. Any name
      // not listed, such as Authorization or Host, is dropped.
      for (Map.Entry<String, String> header : headers.entrySet()) {
        String headerName = header.getKey();
        if (
            // Only a fixed set of headers is copied over; Cookie is handled further on
              ( headerName.equalsIgnoreCase("Accept") ||
                  headerName.equalsIgnoreCase("Accept-Encoding") ||
                  headerName.equalsIgnoreCase("Accept-Language") || 
                  headerName.equalsIgnoreCase("Cache-Control") ||
                  headerName.equalsIgnoreCase("Connection") ||
                  headerName.equalsIgnoreCase("Content-Type") ||
                  headerName.equalsIgnoreCase("Pragma") ||
                  headerName.equalsIgnoreCase("Content-Length") )
        ) {
          request.addRequestHeader(new Header(headerName, header.getValue()));
        }
      }
    }

    // Setup authentication using the tokens
    request.addRequestHeader(new Header("Cookie", activitiParameters.getRememberMeCookieName() + "=" + 
        encodeCookie(tokens) + "; " + CSRF_TOKEN_COOKIE)); //activiti requires a CSRF token.
    // This header value must equal the token carried in the cookie set just above.
    request.addRequestHeader(new Header(X_CSRF_TOKEN_HEADER_NAME, X_CSRF_TOKEN_HEADER_VALUE )); //activiti requires a CSRF token.

    // A new HttpClient is created for each call. setDoAuthentication(false) stops HttpClient from
    // answering auth challenges itself, so a 401 reaches the check below.
    HttpClient httpClient = new HttpClient();
    request.setDoAuthentication(false);

    // The response keeps the request so close() can release its connection. The connection stays
    // open until the caller closes the response, or is released below when no response is returned.
    ActivitiClientResponse response = new ActivitiClientResponse(request);
    
    try {

      if(logger.isDebugEnabled()) {
        logger.debug("Making " + method + " request to " + activitiResource);
      }

      int status = httpClient.executeMethod(request);
      
      // On 401 the cached pair is discarded, so the next doRequest for this user fetches new
      // tokens. This call is not retried, and the connection is released because no response
      // object is returned.
      if(status == HttpStatus.SC_UNAUTHORIZED) {
        authenticationComponent.invalidateTokensByUser(username);
        request.releaseConnection();
        throw new ActivitiAuthenticationException();
      }

      response.setStatus(status);
      // Only response headers whose names start with "Content" (case-sensitive) are kept, e.g.
      // Content-Type and Content-Length. A repeated name keeps its last value.
      for (Header hdr : request.getResponseHeaders()) {
        // Only add necessary headers
        if (hdr.getName().startsWith(HEADER_CONTENT)) {
          response.addHeader(hdr.getName(), hdr.getValue());
        }
      }
      // The body stream is handed over unread. The connection stays held until the caller calls
      // close() on the response.
      response.setResponseStream(request.getResponseBodyAsStream());
      return response;
    } catch (IOException e) {
      // Releases the connection before rethrowing with the verb and resource added to the message,
      // keeping the original exception as the cause.
      request.releaseConnection();
      throw new IOException("Error communicating with Activiti when making a " + method + " to " + activitiResource + " - " + e.getMessage(), e);
    }

  }

  /**
   * Encode the tokens that were received from Activiti into a cookie value.
   */
  private String encodeCookie(String[] cookieTokens) throws UnsupportedEncodingException {
    // Example: tokens {"abc","def"} join to "abc:def", which Base64-encodes to "YWJjOmRlZg==" and
    // is returned as "YWJjOmRlZg".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < cookieTokens.length; i++) {
      sb.append(cookieTokens[i]);

      if (i < cookieTokens.length - 1) {
        sb.append(":");
      }
    }

    String cookieValue = sb.toString();

    // Base64 encode and strip padding
    sb = new StringBuilder(new String(Base64.encodeBase64(cookieValue.getBytes()), "UTF-8"));
    // Base64 output ends in at most two '=' characters, so this removes zero, one or two.
    while (sb.charAt(sb.length() - 1) == '=') {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Exchange the integration secret with Activiti for a pair of tokens for the current user.
   */
  private String[] getActivitiTokens() throws IOException {
    // Uses the same current user as doRequest, so the stored pair is keyed by that name.
    String username = AuthenticationUtil.getFullyAuthenticatedUser();
    String secret = activitiParameters.getSecret();
    String secretUrl = activitiParameters.getDomain()
        + activitiParameters.getBaseUrl()
        + activitiParameters.getIntegrationService();

    JSONObject jsonSecretRequestBody = new JSONObject();    

    try {
      // The JSON body carries the configured secret, the user name and the configured Alfresco
      // repository name as endpoint.
      jsonSecretRequestBody.put("secret", secret);
      jsonSecretRequestBody.put("username", username);
      jsonSecretRequestBody.put("endpoint", activitiParameters.getAlfrescoRepositoryName());
    } catch (JSONException e) {
      throw new IOException("Error preparing communication with Activiti. Could not turn the integration secret into json.");
    }

    String requestBodyData = jsonSecretRequestBody.toString();

    PostMethod request = new PostMethod(secretUrl);
    RequestEntity entity = new StringRequestEntity(requestBodyData, "application/json", "UTF-8");
    request.setRequestEntity(entity);
    request.addRequestHeader(new Header("Content-Type", "application/json"));
    // Only the CSRF cookie is sent here, since no remember-me token exists yet for this user.
    request.addRequestHeader(new Header("Cookie", CSRF_TOKEN_COOKIE)); //activiti requires a CSRF token.
    request.addRequestHeader(new Header(X_CSRF_TOKEN_HEADER_NAME, X_CSRF_TOKEN_HEADER_VALUE)); //activiti requires a CSRF token.

    HttpClient httpclient = new HttpClient();

    try {
      int status = httpclient.executeMethod(request);
      // Any status other than 200 is treated as an error, including other 2xx codes.
      if (status != HttpStatus.SC_OK) {
        throw new IOException("Error communicating with Activiti when switching secret key for a token using " + secretUrl + " server responded with status code " + status);        
      }

      String secretResponseBody = request.getResponseBodyAsString();
      try {
        JSONObject jsonSecretResponseBody = new JSONObject(secretResponseBody);
        // getString throws JSONException if series or value is missing, and that becomes an
        // IOException. The pair is stored only after both are read, as [series, value], the order
        // in which encodeCookie joins them.
        String series = jsonSecretResponseBody.getString("series");
        String value = jsonSecretResponseBody.getString("value");
        String tokens[] = new String[] { series, value };
        authenticationComponent.addTokens(username, tokens);
        
        return tokens;
      } catch(JSONException e) {
        throw new IOException("Error reading response from Activiti. Could not turn response body for the integration secret into json.");  
      }
    } catch (IOException e) {
      // Every IOException from the try block, including the status and JSON ones raised above, is
      // wrapped once more with the URL in the message.
      throw new IOException("Error communicating with Activiti when : A POST to " + secretUrl + " - " + e.getMessage(), e);
    } finally {
      // Runs on every path; the body has already been read fully as a string, so releasing here
      // loses nothing.
      request.releaseConnection();
    }
  }  
}
