// Stand-in for the webr web framework's responses, written from the project's callers.
package webr.framework.runtime.response;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * The scripts answered to one request, run by the page in order.
 */
public class JsCompositeCommandResponse implements ResponseAction {
  private final List<JsCommandResponse> commands = new ArrayList<JsCommandResponse>();

  public void addCommand(JsCommandResponse command) {
    if (command != null) {
      commands.add(command);
    }
  }

  public List<JsCommandResponse> getCommands() {
    return commands;
  }

  public boolean isEmpty() {
    return commands.isEmpty();
  }

  public String getScript() {
    StringBuilder sb = new StringBuilder();
    for (JsCommandResponse command : commands) {
      sb.append(command.getScript());
      if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
        sb.append('\n');
      }
    }
    return sb.toString();
  }

  public void doAction(HttpServletResponse response) throws Exception {
    response.setContentType("text/javascript;charset=UTF-8");
    response.setHeader("Cache-Control", "no-cache, no-store");
    PrintWriter writer = response.getWriter();
    writer.write(getScript());
    writer.flush();
  }
}
