// Stand-in for the webr web framework's responses, written from the project's callers.
package webr.framework.runtime.response;

/**
 * A script the page runs: the answer to an event of a page is the scripts its handlers queued.
 */
public class JsCommandResponse {
  private final String script;

  public JsCommandResponse(String script) {
    this.script = script;
  }

  public String getScript() {
    return script;
  }

  public String toString() {
    return script;
  }
}
