{
  "processDefinitions": [<#list processDefinitions as definition>
    { "id": "${definition.id?json_string}", "key": "${definition.key?json_string}", "name": "${definition.name?json_string}" }<#sep>,</#sep></#list>
  ]
}
