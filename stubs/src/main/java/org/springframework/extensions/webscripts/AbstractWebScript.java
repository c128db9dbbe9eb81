package org.springframework.extensions.webscripts;

import java.io.IOException;

/**
 * Stand-in for the web script framework's base web script; the host hands it its description.
 */
public abstract class AbstractWebScript {

  private Description description;

  public void init(Description description) {
    this.description = description;
  }

  public Description getDescription() {
    return description;
  }

  public abstract void execute(WebScriptRequest req, WebScriptResponse res) throws IOException;
}
