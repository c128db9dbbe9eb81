/*
 * Answers from the data file and from the state it keeps in memory, but starting an instance only
 * stores its values and links the uploaded content: no process model runs, so an instance ends
 * only through a DELETE, whereas Activiti executes the BPMN definition, which can end an instance
 * by itself.
 */
package com.welvaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * Stand-in for the Activiti process server: a small HTTP server on localhost that answers the
 * enterprise REST calls the module makes, from a JSON data file (users, groups, apps with their
 * process definitions and start forms) and from the state it keeps (the remember-me tokens it
 * issued for the shared secret, the content it created, the process instances).
 */
public class ActivitiServer {

  private static final String API = "api/enterprise/";

  private final JSONObject data;
  private final String secret;
  private final String cookieName;
  private final String integrationService;
  private final String basePath;
  private final HttpServer server;
  /** "series:value" of each token pair issued, with its user */
  private final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
  private final Map<Long, JSONObject> contents = new LinkedHashMap<Long, JSONObject>();
  private final Map<Long, JSONObject> instances = new LinkedHashMap<Long, JSONObject>();
  private long lastId = 100;
  /** Each call as "METHOD path?query", in the order they came */
  public final List<String> requests = new CopyOnWriteArrayList<String>();

  /**
   * Listens on the port of activiti.domain (0: any free port) below activiti.baseUrl, with the data
   * of activiti.data and the activiti.secret, activiti.integrationService and
   * activiti.rememberMeCookieName settings.
   */
  public ActivitiServer(Properties settings) throws IOException {
    data = new JSONObject(new JSONTokener(new DefaultResourceLoader().getResource(settings.getProperty("activiti.data")).getInputStream()));
    secret = settings.getProperty("activiti.secret");
    cookieName = settings.getProperty("activiti.rememberMeCookieName");
    integrationService = settings.getProperty("activiti.integrationService").replaceFirst("^/", "");
    basePath = ("/" + settings.getProperty("activiti.baseUrl") + "/").replaceAll("/+", "/");
    server = HttpServer.create(new InetSocketAddress("localhost", URI.create(settings.getProperty("activiti.domain")).getPort()), 0);
    server.createContext(basePath, this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(basePath.length());
    String query = exchange.getRequestURI().getRawQuery();
    requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    JSONObject body = text.isBlank() ? new JSONObject() : text.startsWith("{") ? new JSONObject(text) : null;
    Map<String, String> cookies = new HashMap<String, String>();
    for (String cookie : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";\\s*")) {
      cookies.put(cookie.replaceFirst("=.*", ""), cookie.replaceFirst("^[^=]*=", ""));
    }
    Object answer;
    int status = 200;
    if (cookies.get("CSRF-TOKEN") == null || !cookies.get("CSRF-TOKEN").equals(exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
      status = 403;
      answer = error("The CSRF token of the cookie and of the header differ");
    } else if (body == null) {
      status = 415;
      answer = error("The body is not JSON");
    } else if (path.equals(integrationService)) {
      JSONObject user = findUser(body.optString("username"));
      if (secret == null || secret.isEmpty() || !secret.equals(body.optString("secret")) || user == null) {
        status = 401;
        answer = error("Unknown user or wrong secret");
      } else {
        JSONObject pair = new JSONObject().put("series", UUID.randomUUID().toString()).put("value", UUID.randomUUID().toString());
        tokens.put(pair.getString("series") + ":" + pair.getString("value"), user);
        answer = pair;
      }
    } else if (cookies.get(cookieName) == null || !tokens.containsKey(decode(cookies.get(cookieName)))) {
      status = 401;
      answer = error("Not authenticated");
    } else {
      answer = answer(exchange.getRequestMethod(), path.startsWith(API) ? path.substring(API.length()) : "", parameters(query), body);
      if (answer == null) {
        status = 404;
        answer = error("Not found: " + path);
      }
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * The answer to an authenticated call below api/enterprise/, or null when nothing is there.
   */
  private Object answer(String method, String resource, Map<String, String> query, JSONObject body) {
    String[] parts = resource.split("/");
    String route = method + " " + parts[0] + (parts.length > 2 ? "/*/" + parts[2] : parts.length > 1 ? "/" + parts[1].replaceAll("^\\d+$", "*") : "");
    JSONObject instance = parts.length > 1 && parts[1].matches("\\d+") ? instances.get(Long.valueOf(parts[1])) : null;
    List<Object> list = new ArrayList<Object>();
    switch (route) {
      case "GET runtime-app-definitions":
        for (Object app : data.getJSONArray("apps")) {
          list.add(new JSONObject().put("id", ((JSONObject) app).get("id")).put("name", ((JSONObject) app).get("name")));
        }
        return page(list);
      case "GET process-definitions":
        for (JSONObject definition : definitions()) {
          boolean newer = false;
          for (JSONObject other : definitions()) {
            newer |= other.getString("key").equals(definition.getString("key")) && other.getInt("version") > definition.getInt("version");
          }
          if ((!"true".equals(query.get("latest")) || !newer)
              && (query.get("appDefinitionId") == null || query.get("appDefinitionId").equals(definition.get("appDefinitionId").toString()))) {
            list.add(new JSONObject(definition, "id", "key", "name", "version", "appDefinitionId"));
          }
        }
        return page(list);
      case "GET process-definitions/*/start-form":
        JSONObject definition = definition(parts[1]);
        return definition == null ? null : definition.getJSONObject("startForm");
      case "GET users":
        return page(filter(data.getJSONArray("users"), query.get("filter"), "email", "firstName", "lastName", "externalId"));
      case "GET groups":
        return page(filter(data.getJSONArray("groups"), query.get("filter"), "name"));
      case "POST content":
        JSONObject content = new JSONObject(body, "name", "link", "source", "sourceId").put("id", ++lastId).put("created", Instant.now().toString());
        contents.put(lastId, content);
        return content;
      case "POST process-instances":
        return start(body);
      case "POST process-instances/query":
        for (JSONObject candidate : instances.values()) {
          String state = body.optString("state", "all");
          if (state.equals("all") || state.equals("running") == candidate.isNull("ended")) {
            list.add(candidate);
          }
        }
        return page(list);
      case "GET process-instances/*":
        return instance;
      case "DELETE process-instances/*":
        if (instance == null || !instance.isNull("ended")) {
          return null;
        }
        instance.put("ended", Instant.now().toString());
        return "";
      case "GET process-instances/*/field-content":
        return instance == null ? null : page(instance.getJSONArray("fieldContent").toList());
      default:
        return null;
    }
  }

  /**
   * Starts an instance of the definition with the values, which become its variables; the content
   * whose ids are the values of the start form's upload fields becomes its field content.
   */
  private JSONObject start(JSONObject body) {
    JSONObject definition = definition(body.optString("processDefinitionId"));
    if (definition == null) {
      return null;
    }
    JSONObject values = body.optJSONObject("values", new JSONObject());
    JSONArray variables = new JSONArray();
    for (String name : values.keySet()) {
      variables.put(new JSONObject().put("name", name).put("value", values.get(name)));
    }
    JSONArray fieldContent = new JSONArray();
    for (JSONObject field : fields(definition.getJSONObject("startForm").getJSONArray("fields"), new ArrayList<JSONObject>())) {
      if ("upload".equals(field.optString("type")) && values.has(field.getString("id"))) {
        for (String contentId : values.get(field.getString("id")).toString().split(",")) {
          fieldContent.put(contents.get(Long.valueOf(contentId.trim())));
        }
      }
    }
    JSONObject instance = new JSONObject().put("id", String.valueOf(++lastId)).put("name", body.optString("name"))
        .put("processDefinitionId", definition.getString("id")).put("started", Instant.now().toString()).put("ended", JSONObject.NULL)
        .put("variables", variables).put("fieldContent", fieldContent);
    instances.put(lastId, instance);
    return instance;
  }

  private List<JSONObject> fields(JSONArray array, List<JSONObject> fields) {
    for (Object field : array) {
      JSONObject columns = ((JSONObject) field).optJSONObject("fields");
      if (columns != null) {
        for (String column : columns.keySet()) {
          fields(columns.getJSONArray(column), fields);
        }
      } else {
        fields.add((JSONObject) field);
      }
    }
    return fields;
  }

  private List<JSONObject> definitions() {
    List<JSONObject> definitions = new ArrayList<JSONObject>();
    for (Object app : data.getJSONArray("apps")) {
      for (Object definition : ((JSONObject) app).getJSONArray("processDefinitions")) {
        definitions.add(((JSONObject) definition).put("appDefinitionId", ((JSONObject) app).get("id")));
      }
    }
    return definitions;
  }

  private JSONObject definition(String id) {
    for (JSONObject definition : definitions()) {
      if (definition.getString("id").equals(id)) {
        return definition;
      }
    }
    return null;
  }

  /**
   * The items of which one of the properties holds the filter, in any letter case.
   */
  private List<Object> filter(JSONArray items, String filter, String... properties) {
    List<Object> matching = new ArrayList<Object>();
    for (Object item : items) {
      for (String property : properties) {
        if (filter == null || ((JSONObject) item).optString(property).toLowerCase().contains(filter.toLowerCase())) {
          matching.add(item);
          break;
        }
      }
    }
    return matching;
  }

  private JSONObject findUser(String username) {
    for (Object user : data.getJSONArray("users")) {
      if (username.equals(((JSONObject) user).optString("externalId")) || username.equals(((JSONObject) user).optString("email"))) {
        return (JSONObject) user;
      }
    }
    return null;
  }

  private static JSONObject page(List<Object> items) {
    return new JSONObject().put("size", items.size()).put("total", items.size()).put("start", 0).put("data", items);
  }

  private static JSONObject error(String message) {
    return new JSONObject().put("message", message);
  }

  /**
   * The tokens of a remember-me cookie: "series:value", Base64-encoded without padding.
   */
  private static String decode(String cookie) {
    try {
      return new String(Base64.getDecoder().decode(cookie), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  /**
   * The decoded parameters of a query string, in their order.
   */
  static Map<String, String> parameters(String query) {
    Map<String, String> parameters = new LinkedHashMap<String, String>();
    for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
      String[] nameValue = pair.split("=", 2);
      parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
          nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    return parameters;
  }
}
