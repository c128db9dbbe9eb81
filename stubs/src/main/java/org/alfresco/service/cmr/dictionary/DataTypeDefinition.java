package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

/**
 * Stand-in for the Alfresco repository's data types.
 */
public interface DataTypeDefinition {

  String DICTIONARY_MODEL_1_0_URI = "http://www.alfresco.org/model/dictionary/1.0";

  /**
   * Only three of Alfresco's data types are defined here.
   */
  QName ANY = QName.createQName(DICTIONARY_MODEL_1_0_URI, "any");
  QName TEXT = QName.createQName(DICTIONARY_MODEL_1_0_URI, "text");
  QName LONG = QName.createQName(DICTIONARY_MODEL_1_0_URI, "long");
}
