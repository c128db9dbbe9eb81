package org.springframework.extensions.webscripts;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web script framework's declarative web script: runs executeImpl, then renders
 * the model with the JSON view beside the descriptor, "&lt;name&gt;.&lt;method&gt;.json.ftl".
 */
public abstract class DeclarativeWebScript extends AbstractWebScript {

  private static final Configuration FREEMARKER = new Configuration(Configuration.VERSION_2_3_34);

  static {
    FREEMARKER.setClassForTemplateLoading(DeclarativeWebScript.class, "/");
    FREEMARKER.setDefaultEncoding("UTF-8");
  }

  protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
    return new HashMap<String, Object>();
  }

  @Override
  public void execute(WebScriptRequest req, WebScriptResponse res) throws IOException {
    // Unlike the real framework, the status executeImpl sets is never sent, and the view is always
    // JSON, whatever format the request asks for.
    Map<String, Object> model = executeImpl(req, new Status(), new Cache());
    res.addHeader("Content-Type", "application/json;charset=UTF-8");
    Writer writer = new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8);
    try {
      FREEMARKER.getTemplate(getDescription().id() + ".json.ftl").process(model, writer);
    } catch (TemplateException e) {
      throw new WebScriptException("Could not render the view of " + getDescription().id(), e);
    }
    writer.flush();
  }
}
