{
  "formFieldDefinitions": [<#list formFieldDefinitions as field>
    { "id": "${field.id?json_string}", "name": "${field.name?json_string}", "type": "${field.type?json_string}", "readOnly": ${field.readOnly?c} }<#sep>,</#sep></#list>
  ]
}
