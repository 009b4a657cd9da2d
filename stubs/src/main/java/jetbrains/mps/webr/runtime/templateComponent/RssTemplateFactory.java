// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The factory of an RSS feed ("&lt;root&gt;_rss/&lt;name&gt;"): its actions write the feed
 * document with an {@link RssTemplate}.
 */
public abstract class RssTemplateFactory extends ActionFactory {
  public RssTemplateFactory(String name) {
    super(name);
  }

  /**
   * Writes the channel of a feed.
   */
  public abstract static class RssTemplate {
    public boolean hasAccess(TBuilderContext builderContext) {
      return true;
    }

    public abstract void renderChanel(TBuilderContext builderContext);

    /**
     * The feed document as the answer to the request; 403 Forbidden without access.
     */
    public ResponseAction render() {
      TBuilderContext builderContext = new TBuilderContext();
      if (!hasAccess(builderContext)) {
        return ResponseFactory.getInstance().getForbiddenResponse("You have no access to this feed");
      }
      builderContext.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      builderContext.appendNewLine();
      renderChanel(builderContext);
      final String document = builderContext.getResult();
      return new ResponseAction() {
        public void doAction(HttpServletResponse response) throws Exception {
          response.setContentType("application/rss+xml;charset=UTF-8");
          PrintWriter writer = response.getWriter();
          writer.write(document);
          writer.flush();
        }
      };
    }
  }
}
