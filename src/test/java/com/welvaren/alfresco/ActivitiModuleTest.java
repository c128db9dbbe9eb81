/*
 * Starts one Alfresco host for the whole class and drives the module only through HTTP calls to
 * its web scripts and action queue, as users with Basic authentication or with a ticket. The
 * host's Activiti server keeps its content and process instances across tests, so helpers such as
 * lastInstance read the newest instance right after a test's own start and no assertion counts
 * instances. Actions go through action and startProcess, and answers are read with json, which
 * also asserts status 200. A second host is started only to check the settings with the module
 * turned off.
 */
package com.welvaren.alfresco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvaren.alfresco.action.ExecuteProcessAction;
import com.welvaren.alfresco.sso.ActivitiParameters;
import com.welvaren.alfresco.sso.AuthenticationComponent;
import com.welvaren.stubs.AlfrescoHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the module, through its module-context.xml as the Alfresco host stand-in loads it,
 * against the Activiti stand-in; then the rules the jobs rest on.
 */
public class ActivitiModuleTest {

  /**
   * This node lies in a site whose app does not hold the leave process, as the refusal test shows;
   * its name and cm:author fill the placeholders of the first test.
   */
  private static final String SUPPLY_CONTRACT = "workspace://SpacesStore/supply-contract";
  /**
   * This node has a title but no cm:author, which the placeholder test relies on.
   */
  private static final String NOTES = "workspace://SpacesStore/notes";

  /**
   * Shared by all tests and closed once in stopHost.
   */
  private static AlfrescoHost host;

  @BeforeClass
  public static void startHost() throws Exception {
    // Port 0 in alfresco.port and in the port of activiti.domain lets the host and the Activiti
    // server each bind a free port.
    host = new AlfrescoHost(settings("alfresco.port", "0", "activiti.domain", "http://localhost:0"));
  }

  @AfterClass
  public static void stopHost() {
    host.close();
  }

  @Test
  public void startsAProcessForADocument() throws Exception {
    // The name template mixes ${cm:name} and {cm:author}; the form values give a user by email, a
    // group by name and a date with an offset, which the module must turn into ids and a date.
    assertEquals(200, startProcess(SUPPLY_CONTRACT, "review", "Review ${cm:name} for {cm:author}",
        "{'reviewer': 'anna.smith@example.com', 'team': 'Legal', 'due': '2027-01-15T10:00:00+01:00'}").statusCode());
    JSONObject instance = lastInstance();
    // The key "review" resolves to the id of its latest definition.
    assertEquals("review:2:8", instance.getString("processDefinitionId"));
    assertEquals("Review supply-contract.pdf for Anna Smith", instance.getString("name"));
    JSONObject values = values(instance);
    assertEquals(3, values.getJSONObject("reviewer").getInt("id"));
    assertEquals(10, values.getJSONObject("team").getInt("id"));
    // Compared as instants, since the module may write the same moment with another offset.
    assertEquals(OffsetDateTime.parse("2027-01-15T10:00:00+01:00").toInstant(), OffsetDateTime.parse(values.getString("due")).toInstant());
    // For review the file field is "contract", so the content's id must be that field's value, and
    // this start links the node rather than copying it.
    JSONObject content = fieldContent(instance).getJSONObject(0);
    assertEquals(values.get("contract"), content.get("id"));
    assertEquals(SUPPLY_CONTRACT, content.getString("sourceId"));
    assertEquals("alfresco-1", content.getString("source"));
    assertTrue(content.getBoolean("link"));
    // Checks that the action's parameter labels are loaded from the module's messages.
    assertEquals("Process definition id or key",
        host.getContext().getBean(ExecuteProcessAction.NAME, ExecuteProcessAction.class).getParameterDefinitions().get(0).getDisplayLabel());
  }

  @Test
  public void cancelsProcessesByIdAndByNode() throws Exception {
    // The first start names the definition by id, the second by key; both resolve to the same
    // definition.
    startProcess(NOTES, "archive:1:9", "first", null);
    String first = lastInstance().getString("id");
    startProcess(NOTES, "archive", "second", null);
    String second = lastInstance().getString("id");
    // For this start the node is copied, so its content has link false.
    assertFalse(fieldContent(lastInstance()).getJSONObject(0).getBoolean("link"));

    // With a process-id only that instance is cancelled; the other keeps running.
    assertEquals(200, action(NOTES, "activiti-cancel-process", "{'process-id': '" + first + "'}").statusCode());
    assertTrue(isEnded(first));
    assertFalse(isEnded(second));
    // Without a process-id the action cancels the running instances that hold the node, which
    // includes second even though its content is copied and not linked.
    assertEquals(200, action(NOTES, "activiti-cancel-process", "{}").statusCode());
    assertTrue(isEnded(second));
  }

  @Test
  public void listsProcessDefinitionsOfAllAppsOrOfASite() throws Exception {
    // All apps' definitions in the order of the data, only their latest versions.
    assertEquals("[review:2:8, archive:1:9, leave:1:12]", ids(json(call("GET", "/activiti/process-definitions", null, "jdoe")), "processDefinitions"));
    // The contracts site is tied to an app that holds review and archive but not leave.
    assertEquals("[review:2:8, archive:1:9]", ids(json(call("GET", "/activiti/process-definitions?siteId=contracts", null, "jdoe")), "processDefinitions"));
    // the site's documentLibrary names no app: activiti.appDefinitionName
    assertEquals("[leave:1:12]", ids(json(call("GET", "/activiti/process-definitions?siteId=intranet", null, "jdoe")), "processDefinitions"));
    // A site that does not exist gives 404.
    assertEquals(404, call("GET", "/activiti/process-definitions?siteId=unknown", null, "jdoe").statusCode());
  }

  @Test
  public void listsTheFieldsOfAStartForm() throws Exception {
    // Start-form fields come flattened, container columns included, with the read-only reference
    // field still listed.
    assertEquals("[comment, reviewer, team, due, contract, reference]",
        ids(json(call("GET", "/activiti/form-field-definitions?processId=review:2:8", null, "jdoe")), "formFieldDefinitions"));
  }

  @Test
  public void showsTheIntegrationSettings() throws Exception {
    JSONObject info = json(call("GET", "/activiti/info", null, "jdoe"));
    // The info answer holds exactly eight settings; baseUrl gets its trailing slash.
    assertEquals(8, info.length());
    assertEquals("activiti-app/", info.getString("baseUrl"));
    assertEquals("HR", info.getString("appDefinitionName"));
  }

  @Test
  public void passesRequestsThroughToActiviti() throws Exception {
    // The proxy passes the filter on; "smith" matches one user only, whose externalId is asmith.
    JSONObject users = json(call("GET", "/activiti/proxy/api/enterprise/users?filter=smith", null, "jdoe"));
    assertEquals("asmith", users.getJSONArray("data").getJSONObject(0).getString("externalId"));
    assertEquals(1, users.getJSONArray("data").length());
    // a form POST has its parameters in the body and no query string: Activiti answers it
    assertEquals(415, call("POST", "/activiti/proxy/api/enterprise/process-instances/query", "state=running", "jdoe").statusCode());
  }

  @Test
  public void givesActivitiATicketThatSignsInAsTheUser() throws Exception {
    // The ticket request carries only the secret and username, no Basic authentication; the ticket
    // then signs the proxy call in as asmith, and Activiti tokens are cached for that user.
    String ticket = json(call("POST", "/activiti/alfresco-ticket", "{'secret': 'stand-in-shared-secret', 'username': 'asmith'}", null)).getString("ticket");
    assertEquals(200, call("GET", "/activiti/proxy/api/enterprise/groups?alf_ticket=" + ticket, null, null).statusCode());
    assertNotNull(host.getContext().getBean(AuthenticationComponent.class).getTokensByUser("asmith"));
    // An unknown ticket is refused with 401.
    assertEquals(401, call("GET", "/activiti/info?alf_ticket=TICKET_unknown", null, null).statusCode());
  }

  @Test
  public void settingsReachTheModuleAndOnlyTrueTurnsItOn() throws Exception {
    // Empty activiti.data and "yes" for activitiRepoConnector.enabled leave the module off;
    // baseUrl "/flows" and the repository name still reach the parameters, and the secret not
    // given here keeps the value the shared host uses.
    try (AlfrescoHost off = new AlfrescoHost(settings("alfresco.port", "0", "activiti.data", "", "activitiRepoConnector.enabled", "yes",
        "activiti.baseUrl", "/flows", "activiti.alfrescoRepositoryName", "second"))) {
      ActivitiParameters parameters = off.getContext().getBean("activitiParameters", ActivitiParameters.class);
      // A leading slash is dropped and a trailing one added: "/flows" gives "flows/".
      assertEquals("flows/", parameters.getBaseUrl());
      assertEquals("second", parameters.getAlfrescoRepositoryName());
      assertEquals("stand-in-shared-secret", parameters.getSecret());
      // With the module off, its web scripts answer 404.
      assertEquals(404, call(off, "GET", "/activiti/info", null, "jdoe").statusCode());
      assertEquals(404, call(off, "GET", "/activiti/proxy/api/enterprise/users", null, "jdoe").statusCode());
    }
  }

  @Test
  public void substitutesPlaceholdersAndRefusesUnmappedOnes() throws Exception {
    // {title} and ${cm:name} are filled from the node while "$1" stays literal: "{title}: $1
    // ${cm:name}" becomes "Notes: $1 notes.txt" and "on {cm:title}" becomes "on Notes".
    assertEquals(200, startProcess(NOTES, "archive", "{title}: $1 ${cm:name}", "{'note': 'on {cm:title}'}").statusCode());
    assertEquals("Notes: $1 notes.txt", lastInstance().getString("name"));
    assertEquals("on Notes", values(lastInstance()).getString("note"));
    // The notes node has no cm:author, so the placeholder has no value and the action fails with
    // 500 naming the key.
    HttpResponse<String> unmapped = startProcess(NOTES, "archive", "${cm:author}", null);
    assertEquals(500, unmapped.statusCode());
    assertTrue(unmapped.body().contains("unmapped key: ${cm:author}"));
  }

  @Test
  public void convertsPeopleGroupsAndDates() throws Exception {
    // jdoe is found as a user, "Nobody" matches no group, and "P2D" is a duration that must become
    // a date two days ahead.
    startProcess(NOTES, "review", "dates", "{'reviewer': 'jdoe', 'team': 'Nobody', 'due': 'P2D'}");
    JSONObject values = values(lastInstance());
    assertEquals(2, values.getJSONObject("reviewer").getInt("id"));
    // no group of that name: the value stays as it was typed
    assertEquals("Nobody", values.getString("team"));
    Duration inTwoDays = Duration.between(OffsetDateTime.now().plusDays(2), OffsetDateTime.parse(values.getString("due")));
    // Five minutes of tolerance covers the time between the start and this check.
    assertTrue(inTwoDays.abs().toMinutes() < 5);
  }

  @Test
  public void refusesAProcessThatTheSiteAppDoesNotHold() throws Exception {
    // leave is not in the app of the contract's site, so the action fails with 500 and that
    // message.
    HttpResponse<String> refused = startProcess(SUPPLY_CONTRACT, "leave", "leave", null);
    assertEquals(500, refused.statusCode());
    assertTrue(refused.body().contains("cannot be used within this site"));
    // A process key that matches no definition also fails the action.
    assertEquals(500, startProcess(NOTES, "no-such-process", "none", null).statusCode());
  }

  @Test
  public void listsOnlyWritableFieldsAndNeedsAProcessId() throws Exception {
    // onlyWritable drops the read-only reference field listed in the other form test.
    assertEquals("[comment, reviewer, team, due, contract]",
        ids(json(call("GET", "/activiti/form-field-definitions?processId=review:2:8&onlyWritable=true", null, "jdoe")), "formFieldDefinitions"));
    // A request without processId is refused with 400.
    assertEquals(400, call("GET", "/activiti/form-field-definitions", null, "jdoe").statusCode());
  }

  @Test
  public void refusesMalformedTicketRequestsAndWrongSecretsOrUsers() throws Exception {
    // A missing username or an empty secret is malformed (400); a wrong secret or unknown user is
    // refused (401).
    assertEquals(400, call("POST", "/activiti/alfresco-ticket", "{'secret': 'stand-in-shared-secret'}", null).statusCode());
    assertEquals(400, call("POST", "/activiti/alfresco-ticket", "{'secret': '', 'username': 'asmith'}", null).statusCode());
    assertEquals(401, call("POST", "/activiti/alfresco-ticket", "{'secret': 'wrong', 'username': 'asmith'}", null).statusCode());
    assertEquals(401, call("POST", "/activiti/alfresco-ticket", "{'secret': 'stand-in-shared-secret', 'username': 'nobody'}", null).statusCode());
  }

  @Test
  public void passesOnlyWhitelistedResourcesAndDropsTheTicket() throws Exception {
    // A resource outside the proxy's whitelist is refused with 403.
    assertEquals(403, call("GET", "/activiti/proxy/api/enterprise/admin/tenants", null, "jdoe").statusCode());
    String ticket = json(call("POST", "/activiti/alfresco-ticket", "{'secret': 'stand-in-shared-secret', 'username': 'jdoe'}", null)).getString("ticket");
    assertEquals(200, call("GET", "/activiti/proxy/api/enterprise/groups?alf_ticket=" + ticket + "&filter=legal", null, null).statusCode());
    // The Activiti server's last recorded request shows alf_ticket removed and filter kept.
    assertEquals("GET api/enterprise/groups?filter=legal", host.getActiviti().requests.get(host.getActiviti().requests.size() - 1));
  }

  @Test
  public void dropsACachedTokenThatActivitiRefusesAndGetsANewOne() throws Exception {
    AuthenticationComponent tokens = host.getContext().getBean(AuthenticationComponent.class);
    // Seeding jdoe's cache with tokens Activiti never issued makes the next proxy call fail with
    // 401.
    tokens.addTokens("jdoe", new String[] {"stale", "token"});
    assertEquals(401, call("GET", "/activiti/proxy/api/enterprise/groups", null, "jdoe").statusCode());
    // The refused tokens are dropped, so the following call signs in again and caches new ones.
    assertNull(tokens.getTokensByUser("jdoe"));
    assertEquals(200, call("GET", "/activiti/proxy/api/enterprise/groups", null, "jdoe").statusCode());
    assertNotNull(tokens.getTokensByUser("jdoe"));
  }

  /**
   * Pairs of name and value; an odd count makes the loop read past the end of the array.
   */
  private static Properties settings(String... namesAndValues) {
    Properties settings = new Properties();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      settings.setProperty(namesAndValues[i], namesAndValues[i + 1]);
    }
    return settings;
  }

  private static HttpResponse<String> startProcess(String node, String process, String name, String formValues) throws Exception {
    // The file field follows the process: "leave..." uses form, "archive..." uses document and
    // anything else uses contract, so "archive:1:9" gives document.
    JSONObject parameters = new JSONObject().put("process-definition-id", process).put("process-name", name).put("file-formfield-id",
        process.startsWith("leave") ? "form" : process.startsWith("archive") ? "document" : "contract");
    if (formValues != null) {
      // Single quotes become double quotes so the test JSON can be written inline; an apostrophe
      // inside a value would change too.
      parameters.put("form-values", new JSONObject(formValues.replace('\'', '"')));
    }
    return action(node, ExecuteProcessAction.NAME, parameters.toString());
  }

  private static HttpResponse<String> action(String node, String action, String parameterValues) throws Exception {
    // The action queue body names the node, the action and its parameter values.
    return call("POST", "/api/actionQueue", new JSONObject().put("actionedUponNode", node).put("actionDefinitionName", action)
        .put("parameterValues", new JSONObject(parameterValues.replace('\'', '"'))).toString(), "jdoe");
  }

  private static JSONObject lastInstance() throws Exception {
    // State "all" lists ended instances too, in the order they were started, so the last entry is
    // the newest.
    JSONArray instances = json(call("POST", "/activiti/proxy/api/enterprise/process-instances/query", "{'state': 'all'}", "jdoe")).getJSONArray("data");
    return instances.getJSONObject(instances.length() - 1);
  }

  private static boolean isEnded(String instanceId) throws Exception {
    // An instance counts as ended once its "ended" value is no longer null.
    return !json(call("GET", "/activiti/proxy/api/enterprise/process-instances/" + instanceId, null, "jdoe")).isNull("ended");
  }

  private static JSONArray fieldContent(JSONObject instance) throws Exception {
    return json(call("GET", "/activiti/proxy/api/enterprise/process-instances/" + instance.getString("id") + "/field-content", null, "jdoe"))
        .getJSONArray("data");
  }

  private static JSONObject values(JSONObject instance) {
    JSONObject values = new JSONObject();
    // Turns the instance's list of name and value variables into one object keyed by name.
    for (Object variable : instance.getJSONArray("variables")) {
      values.put(((JSONObject) variable).getString("name"), ((JSONObject) variable).get("value"));
    }
    return values;
  }

  private static String ids(JSONObject list, String name) {
    StringBuilder ids = new StringBuilder();
    for (Object item : list.getJSONArray(name)) {
      // Joins the ids with ", ": items a and b give "[a, b]", none gives "[]".
      ids.append(ids.length() == 0 ? "" : ", ").append(((JSONObject) item).getString("id"));
    }
    return "[" + ids + "]";
  }

  private static JSONObject json(HttpResponse<String> response) {
    // The body is the assertion message, so a failure shows the server's error.
    assertEquals(response.body(), 200, response.statusCode());
    return new JSONObject(response.body());
  }

  private static HttpResponse<String> call(String method, String path, String body, String user) throws Exception {
    return call(host, method, path, body, user);
  }

  /**
   * A call to the host as the user (password "&lt;user&gt;-password" in the data), or with no
   * authentication.
   */
  private static HttpResponse<String> call(AlfrescoHost to, String method, String path, String body, String user) throws Exception {
    // A body that does not start with "{" is sent as a form, which the 415 case relies on; quotes
    // are swapped as in startProcess.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + to.getPort() + "/alfresco/service" + path))
        .header("Content-Type", body != null && !body.startsWith("{") ? "application/x-www-form-urlencoded" : "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')));
    if (user != null) {
      // Each user's password is their name followed by "-password".
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-password").getBytes()));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
