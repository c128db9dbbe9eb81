/*
 * Names the Activiti BPM suite content model namespace, plus the aspect and property that tie a
 * process app to a node. ActivitiSiteService reads PROP_APP_DEFINITION_NAME from a site's document
 * library.
 */
package com.welvaren.alfresco.model;

import org.alfresco.service.namespace.QName;

/**
 * Constants for Activiti content model.
 */
@Deprecated
public interface ActivitiModel {

    public static final String BPM_SUITE_MODEL_1_0_URI = "http://www.alfresco.com/model/activiti-bpm-suite/1.0";
    public static final String BPM_SUITE_MODEL_PREFIX = "abs";

    public static final QName ASPECT_PROCESS_APP = QName.createQName(
            BPM_SUITE_MODEL_1_0_URI, "activitiProcessApp");
    public static final QName PROP_APP_DEFINITION_NAME = QName.createQName(
            BPM_SUITE_MODEL_1_0_URI, "appDefinitionName");

}
