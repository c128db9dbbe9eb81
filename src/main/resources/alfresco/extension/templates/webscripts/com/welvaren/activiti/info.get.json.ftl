{
  "domain": "${domain?json_string}",
  "cacheExpires": ${cacheExpires?c},
  "baseUrl": "${baseUrl?json_string}",
  "alfrescoRepositoryName": "${alfrescoRepositoryName?json_string}",
  "appDefinitionName": "${appDefinitionName?json_string}",
  "downloadDocument": ${downloadDocument?c},
  "overrideExternalContent": ${overrideExternalContent?c},
  "overridePeoplePicker": ${overridePeoplePicker?c}
}
