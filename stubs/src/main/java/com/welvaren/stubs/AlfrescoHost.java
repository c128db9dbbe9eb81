package com.welvaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.extensions.surf.util.Content;
import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.Description;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;
import org.w3c.dom.Document;

/**
 * Stand-in for the Alfresco repository that hosts the module: loads every module's
 * module-context.xml beside the host's beans (host-context.xml), with the settings of the modules'
 * alfresco-global.properties, then the host's, then those given; and serves on localhost
 * /alfresco/service/... each web script by its descriptor, and POST /alfresco/service/api/actionQueue
 * to run an action as the user. Starts the Activiti stand-in too when activiti.data is set.
 */
public class AlfrescoHost implements AutoCloseable {

  private static final String SERVICE = "/alfresco/service";
  private static final String WEBSCRIPTS = "alfresco/extension/templates/webscripts/";

  private final GenericXmlApplicationContext context = new GenericXmlApplicationContext();
  private final List<AbstractWebScript> webScripts = new ArrayList<AbstractWebScript>();
  private final InMemoryRepository repository;
  private final ActivitiServer activiti;
  private final HttpServer server;

  public AlfrescoHost(Properties overrides) throws Exception {
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
    Properties settings = new Properties();
    for (String location : new String[] {"classpath*:alfresco/module/*/alfresco-global.properties", "classpath*:alfresco-global.properties"}) {
      for (Resource resource : resolver.getResources(location)) {
        try (InputStream in = resource.getInputStream()) {
          settings.load(in);
        }
      }
    }
    settings.putAll(overrides);
    activiti = settings.getProperty("activiti.data", "").isEmpty() ? null : new ActivitiServer(settings);
    if (activiti != null) {
      settings.setProperty("activiti.domain", "http://localhost:" + activiti.getPort());
    }
    context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
    context.load("classpath:host-context.xml");
    context.refresh();
    repository = context.getBean(InMemoryRepository.class);
    for (Resource resource : resolver.getResources("classpath*:" + WEBSCRIPTS + "**/*.desc.xml")) {
      String path = resource.getURL().toString();
      String id = path.substring(path.indexOf(WEBSCRIPTS), path.length() - ".desc.xml".length());
      Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(resource.getInputStream());
      AbstractWebScript webScript = context.getBean("webscript." + id.substring(WEBSCRIPTS.length()).replace('/', '.'), AbstractWebScript.class);
      webScript.init(new Description(id, descriptor.getElementsByTagName("url").item(0).getTextContent(),
          id.substring(id.lastIndexOf('.') + 1).toUpperCase(), descriptor.getElementsByTagName("authentication").item(0).getTextContent()));
      webScripts.add(webScript);
    }
    server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("alfresco.port"))), 0);
    server.createContext(SERVICE + "/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    AlfrescoHost host = new AlfrescoHost(System.getProperties());
    System.out.println("Alfresco stand-in: http://localhost:" + host.getPort() + SERVICE
        + (host.activiti != null ? "; Activiti stand-in: " + host.context.getEnvironment().getProperty("activiti.domain") : ""));
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public GenericXmlApplicationContext getContext() {
    return context;
  }

  public ActivitiServer getActiviti() {
    return activiti;
  }

  public void close() {
    server.stop(0);
    if (activiti != null) {
      activiti.stop();
    }
    context.close();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(SERVICE.length());
    String query = exchange.getRequestURI().getRawQuery();
    Map<String, String> parameters = ActivitiServer.parameters(query);
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
      parameters.putAll(ActivitiServer.parameters(new String(body, StandardCharsets.UTF_8)));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] status = {200};
    try {
      AbstractWebScript webScript = null;
      for (AbstractWebScript candidate : webScripts) {
        Description description = candidate.getDescription();
        if (description.getMethod().equals(exchange.getRequestMethod())
            && path.matches(description.url().replaceFirst("\\?.*", "").replaceFirst("\\{\\w+\\}$", ".+").replaceAll("\\{\\w+\\}", "[^/]+"))) {
          webScript = candidate;
        }
      }
      boolean actionQueue = path.equals("/api/actionQueue") && exchange.getRequestMethod().equals("POST");
      if (webScript == null && !actionQueue) {
        throw new WebScriptException(404, "No web script answers " + exchange.getRequestMethod() + " " + path);
      }
      // Only "none" lets a request through without credentials; "guest" and "admin" are both
      // treated like "user" and demand a ticket or Basic credentials. This differs from Alfresco,
      // where "guest" admits guest access and "admin" also requires administrator rights.
      if (actionQueue || !webScript.getDescription().requiredAuthentication().equals("none")) {
        AuthenticationUtil.setFullyAuthenticatedUser(authenticate(exchange, parameters.get("alf_ticket")));
      }
      if (actionQueue) {
        runAction(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        out.write(body);
      } else {
        webScript.execute(request(exchange, path, query, parameters, body), new WebScriptResponse() {
          public void setStatus(int code) {
            status[0] = code;
          }

          public void addHeader(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
          }

          public OutputStream getOutputStream() {
            return out;
          }
        });
      }
    } catch (Exception e) {
      status[0] = e instanceof WebScriptException ? ((WebScriptException) e).getStatus() : 500;
      out.reset();
      out.write(new JSONObject().put("status", status[0]).put("message", String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8));
      exchange.getResponseHeaders().set("Content-Type", "application/json");
    } finally {
      AuthenticationUtil.clearCurrentSecurityContext();
    }
    exchange.sendResponseHeaders(status[0], out.size() == 0 ? -1 : out.size());
    try (OutputStream response = exchange.getResponseBody()) {
      out.writeTo(response);
    }
  }

  /**
   * The user of the alf_ticket, else of HTTP Basic authentication.
   */
  private String authenticate(HttpExchange exchange, String ticket) {
    if (ticket != null) {
      try {
        return repository.validateTicket(ticket);
      } catch (RuntimeException e) {
        throw new WebScriptException(401, e.getMessage());
      }
    }
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    if (authorization.startsWith("Basic ")) {
      String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
      if (userAndPassword.length == 2 && repository.authenticate(userAndPassword[0], userAndPassword[1])) {
        return userAndPassword[0];
      }
    }
    throw new WebScriptException(401, "Authentication is required");
  }

  /**
   * Runs the action on the node, its parameter values converted by the action's parameter definitions.
   */
  private void runAction(JSONObject json) {
    ActionExecuterAbstractBase executer = context.getBean(json.getString("actionDefinitionName"), ActionExecuterAbstractBase.class);
    JSONObject values = json.optJSONObject("parameterValues", new JSONObject());
    Map<String, Serializable> parameters = new HashMap<String, Serializable>();
    for (ParameterDefinition definition : executer.getParameterDefinitions()) {
      Object value = values.opt(definition.getName());
      if (value != null) {
        parameters.put(definition.getName(), (Serializable) (definition.getType().equals(DataTypeDefinition.LONG) ? Long.valueOf(value.toString())
            : definition.getType().equals(DataTypeDefinition.TEXT) ? value.toString()
            : value instanceof JSONObject ? ((JSONObject) value).toMap() : value instanceof JSONArray ? ((JSONArray) value).toList() : value));
      }
    }
    executer.execute(parameters::get, new NodeRef(json.getString("actionedUponNode")));
  }

  private WebScriptRequest request(HttpExchange exchange, String path, String query, Map<String, String> parameters, byte[] body) {
    return new WebScriptRequest() {
      public String getPathInfo() {
        return path;
      }

      public String getQueryString() {
        return query;
      }

      public String[] getParameterNames() {
        return parameters.keySet().toArray(new String[0]);
      }

      public String getParameter(String name) {
        return parameters.get(name);
      }

      public String[] getHeaderNames() {
        return exchange.getRequestHeaders().keySet().toArray(new String[0]);
      }

      public String getHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
      }

      public Content getContent() {
        return new Content() {
          public String getContent() {
            return new String(body, StandardCharsets.UTF_8);
          }

          public InputStream getInputStream() {
            return new ByteArrayInputStream(body);
          }
        };
      }
    };
  }
}
