package com.welvaren.alfresco.service;

import com.welvaren.alfresco.client.ActivitiAuthenticationException;

import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Service to work with the apps, process definitions, forms, users, groups and process instances
 * of Activiti, through its REST API.
 */
@Deprecated
public interface ActivitiService {

  List<AppDefinition> getAppDefinitions() throws ActivitiAuthenticationException, RemoteActivitiException;

  /**
   * The latest process definitions of the app, or of all apps when appDefinitionId is null.
   */
  List<ProcessDefinition> getProcessDefinitions(Long appDefinitionId) throws ActivitiAuthenticationException, RemoteActivitiException;

  /**
   * An id is kept as it is; a key gives the id of its latest process definition.
   */
  String resolveProcessDefinitionKey(String processDefinitionIdOrKey) throws ActivitiAuthenticationException, RemoteActivitiException,
                                                                            ActivitiNotFoundException;

  /**
   * The fields of the start form, those inside containers included; the list may be changed.
   */
  List<FormFieldDefinition> getFormFieldDefinitions(String processDefinitionId) throws ActivitiAuthenticationException, RemoteActivitiException;

  /**
   * The user whose email or external id is the given value, or null.
   */
  WorkflowUser getWorkflowUser(String userId) throws ActivitiAuthenticationException, RemoteActivitiException;

  /**
   * The group with the given name, or null.
   */
  WorkflowGroup getWorkflowGroup(String groupName) throws ActivitiAuthenticationException, RemoteActivitiException;

  /**
   * Starts an instance; values and context may be null. The document of the context is put on its
   * form field.
   */
  void startProcessById(String processDefinitionId, String name, Map<String, Object> values, DocumentContext context)
      throws ActivitiAuthenticationException, RemoteActivitiException;

  /**
   * The running process instances with the node on a form field; with linkedOnly, only where it is
   * linked rather than copied.
   */
  List<Long> getRunningProcessInstanceIdsForNodeRef(NodeRef nodeRef, boolean linkedOnly) throws ActivitiAuthenticationException,
                                                                                               RemoteActivitiException;

  void cancelProcessInstance(Long processInstanceId) throws ActivitiAuthenticationException, RemoteActivitiException;

  public static class AppDefinition {
    private final Long id;
    private final String name;

    public AppDefinition(Long id, String name) {
      this.id = id;
      this.name = name;
    }

    public Long getId() {
      return id;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Equal to another definition with the same id.
   */
  public static class ProcessDefinition {
    private final String id;
    private String key;
    private String name;

    public ProcessDefinition(String id) {
      this.id = id;
    }

    public ProcessDefinition(String id, String key, String name) {
      this(id);
      this.key = key;
      this.name = name;
    }

    public String getId() {
      return id;
    }

    public String getKey() {
      return key;
    }

    public String getName() {
      return name;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof ProcessDefinition && id != null && id.equals(((ProcessDefinition) other).id);
    }

    @Override
    public int hashCode() {
      return id == null ? 0 : id.hashCode();
    }
  }

  public static class FormFieldDefinition {
    private final String id;
    private final String name;
    private final String type;
    private final boolean readOnly;
    private final Map<String, Object> params;

    public FormFieldDefinition(String id, String name, String type, boolean readOnly, Map<String, Object> params) {
      this.id = id;
      this.name = name;
      this.type = type;
      this.readOnly = readOnly;
      this.params = params;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    public boolean isReadOnly() {
      return readOnly;
    }

    public Map<String, Object> getParams() {
      return params;
    }
  }

  public static class WorkflowUser {
    private final Long id;
    private final String email;
    private final String firstName;
    private final String lastName;

    public WorkflowUser(Long id, String email, String firstName, String lastName) {
      this.id = id;
      this.email = email;
      this.firstName = firstName;
      this.lastName = lastName;
    }

    public Long getId() {
      return id;
    }

    public String getEmail() {
      return email;
    }

    public String getFirstName() {
      return firstName;
    }

    public String getLastName() {
      return lastName;
    }
  }

  public static class WorkflowGroup {
    private final Long id;
    private final String name;

    public WorkflowGroup(Long id, String name) {
      this.id = id;
      this.name = name;
    }

    public Long getId() {
      return id;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * A document to put on a form field of a new process instance, as a link or as a copy.
   */
  public static class DocumentContext {
    private final NodeRef nodeRef;
    private final String fieldId;
    private final boolean link;

    public DocumentContext(NodeRef nodeRef, String fieldId) {
      this(nodeRef, fieldId, false);
    }

    public DocumentContext(NodeRef nodeRef, String fieldId, boolean link) {
      this.nodeRef = nodeRef;
      this.fieldId = fieldId;
      this.link = link;
    }

    public NodeRef getNodeRef() {
      return nodeRef;
    }

    public String getFieldId() {
      return fieldId;
    }

    public boolean isLink() {
      return link;
    }
  }
}
