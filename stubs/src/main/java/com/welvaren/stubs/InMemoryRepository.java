package com.welvaren.stubs;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.TicketComponent;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.core.io.Resource;

/**
 * Stand-in for the Alfresco repository's node, site, person, ticket and namespace services, in
 * memory, from a JSON data file: "namespaces" (prefix: URI), "people" (user name: password),
 * "sites" (short name: container name: node reference) and "nodes" (node reference: its "site"
 * and its "properties" by prefixed name).
 */
public class InMemoryRepository implements NodeService, SiteService, PersonService, TicketComponent, NamespaceService {

  private final JSONObject data;
  /** Each ticket issued, with its user */
  private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

  public InMemoryRepository(Resource dataFile) throws IOException {
    data = new JSONObject(new JSONTokener(dataFile.getInputStream()));
  }

  public Serializable getProperty(NodeRef nodeRef, QName qname) {
    return getProperties(nodeRef).get(qname);
  }

  public Map<QName, Serializable> getProperties(NodeRef nodeRef) {
    JSONObject properties = node(nodeRef).optJSONObject("properties", new JSONObject());
    Map<QName, Serializable> result = new HashMap<QName, Serializable>();
    for (String name : properties.keySet()) {
      String[] prefixAndName = name.split(":", 2);
      result.put(QName.createQName(getNamespaceURI(prefixAndName[0]), prefixAndName[1]), (Serializable) properties.get(name));
    }
    return result;
  }

  public SiteInfo getSite(NodeRef nodeRef) {
    String site = node(nodeRef).optString("site", null);
    return site == null ? null : () -> site;
  }

  public NodeRef getContainer(String shortName, String componentId) {
    JSONObject containers = data.getJSONObject("sites").optJSONObject(shortName, new JSONObject());
    for (String name : containers.keySet()) {
      if (name.equalsIgnoreCase(componentId)) {
        return new NodeRef(containers.getString(name));
      }
    }
    return null;
  }

  public boolean personExists(String userName) {
    return data.getJSONObject("people").has(userName);
  }

  public boolean authenticate(String userName, String password) {
    return password.equals(data.getJSONObject("people").optString(userName, null));
  }

  /**
   * Tickets here live as long as this object and are never expired or invalidated, unlike
   * Alfresco's, which can expire.
   */
  public String getCurrentTicket(String userName, boolean autoCreate) {
    for (Map.Entry<String, String> ticket : tickets.entrySet()) {
      if (ticket.getValue().equals(userName)) {
        return ticket.getKey();
      }
    }
    String ticket = autoCreate ? "TICKET_" + UUID.randomUUID().toString().replace("-", "") : null;
    if (ticket != null) {
      tickets.put(ticket, userName);
    }
    return ticket;
  }

  public String validateTicket(String ticket) {
    String userName = tickets.get(ticket);
    if (userName == null) {
      // A bad ticket gives a plain AlfrescoRuntimeException here, where Alfresco throws its
      // subclass AuthenticationException.
      throw new AlfrescoRuntimeException("The ticket is not valid");
    }
    return userName;
  }

  public String getNamespaceURI(String prefix) {
    // An unknown prefix gives null here, unlike Alfresco, which throws NamespaceException.
    return data.getJSONObject("namespaces").optString(prefix, null);
  }

  private JSONObject node(NodeRef nodeRef) {
    JSONObject node = data.getJSONObject("nodes").optJSONObject(nodeRef.toString());
    if (node == null) {
      // Alfresco throws InvalidNodeRefException for a missing node; this stub throws a plain
      // AlfrescoRuntimeException.
      throw new AlfrescoRuntimeException("The node " + nodeRef + " does not exist");
    }
    return node;
  }
}
