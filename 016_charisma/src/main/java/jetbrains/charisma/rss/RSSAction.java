package jetbrains.charisma.rss;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.util.StoreSessions;

import webr.framework.runtime.response.ResponseAction;

/**
 * The request for an RSS feed: a reader that is not logged in and may not read as guest is asked
 * for its credentials (HTTP basic authentication); otherwise the feed is written.
 */
public abstract class RSSAction extends ActionController {
  public RSSAction(String actionName, String windowId) {
    super(actionName, windowId, null);
  }

  /**
   * Whether the reader must log in before it gets the feed.
   */
  public abstract boolean requiresBasicAuth();

  /**
   * The realm named in the request for credentials.
   */
  public abstract String getBasicAuthRealm();

  public abstract RssTemplateFactory.RssTemplate createRssTemplate();

  /**
   * The reader and the entities of the feed are read in a store session of the request.
   */
  protected ResponseAction doEnterAction() {
    final ResponseAction[] result = new ResponseAction[1];
    StoreSessions.run(true, true, new Runnable() {
      public void run() {
        result[0] = enterFeed();
      }
    });
    return result[0];
  }

  private ResponseAction enterFeed() {
    if (requiresBasicAuth()) {
      final String realm = getBasicAuthRealm();
      return new ResponseAction() {
        public void doAction(HttpServletResponse response) throws Exception {
          response.setHeader("WWW-Authenticate", "Basic realm=\"" + (realm == null ? "" : realm.replace("\"", "'")) + "\"");
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
      };
    }
    return createRssTemplate().render();
  }
}
