/*
 * Builds an RSS 2.0 feed of the comments on one issue, named by the "issueId" request parameter.
 * The Action constructor logs in a guest if nobody is logged in, resolves the issue, and keeps it
 * only when the current user may read it. This work runs in a transient session that is committed
 * or aborted only if this constructor opened it. RssTemplateImpl then writes a localized title and
 * description, a self link carrying issueId, and up to 50 accessible comments, or none when no
 * readable issue was kept.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueComments_RssTemplate extends RssTemplateFactory {

  public IssueComments_RssTemplate() {
    super("IssueComments");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

    /*
      action
    */
  private class Action extends RSSAction {
    /**
     * issueId stays null when the parameter is missing or empty; issue stays null unless a
     * readable issue was found.
     */
    private String issueId;
    private Entity issue;

    public Action(String actionName, String windowId) {
      super(actionName, windowId);
      String issueId_String = BaseApplication.getRequest().getParameter("issueId");
      if (issueId_String != null && issueId_String.length() > 0) {
        issueId = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(issueId_String, String.class.getName());
      }

      // Ownership rule: the session is ended in finally only when no transient session existed
      // before this call.
      boolean transientSessionEnabled = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession session = DnqUtils.beginTransientSession();
      boolean abort = true;
      try {
        boolean accessGranted = RssUtil.loginGuestIfNullIsLogged();

        // abort is cleared only inside this branch, so a refused guest login aborts the session
        // and leaves issue null.
        if (accessGranted) {
          // This local variable shadows the field, which is assigned only after the READ check
          // passes.
          Entity issue = IssueImpl.fromId(issueId);
          if (((IssueImpl)DnqUtils.getPersistentClassInstance(issue,"Issue")).isAccessible(Operation.READ, issue)) {
            this.issue = issue;
          }
          abort = false;
        }
      } finally {
        if (transientSessionEnabled && session.isOpened()) {
          if (abort) {
            session.abort();
          } else {
            session.commit();
          }
        }
      }
    }

    public boolean requiresBasicAuth() {
      return RssUtil.feedRequiresAuthentication();
    }

    public String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    public RssTemplateFactory.RssTemplate createRssTemplate() {
      return new RssTemplateImpl();
    }

    private class RssTemplateImpl extends RssTemplate {
      public RssTemplateImpl() {
      }

      public boolean hasAccess(TBuilderContext context) {
        // Unlike the folder feed, this check does not look at whether an issue was kept; a missing
        // or unreadable issue gives a channel with no items.
        return RssUtil.isFeedAccessible();
      }

      public void renderChanel(TBuilderContext context) {
        // rss - start tag
        context.appendIndent();
        context.append("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");
        context.appendNewLine();

        context.increaseIndent();

        // channel - start tag
        context.appendIndent();
        context.append("<channel>");
        context.appendNewLine();
        context.increaseIndent();
        //channel - title
        context.appendIndent();
        context.append("<title>");
        // The title combines the application name with the id read back from the kept issue
        // entity.
        context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueComments.{YouTrack}_-_Comments_to_{issue}",new Object[]{
          ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(),
          ((IssueImpl)DnqUtils.getPersistentClassInstance(Action.this.issue, "Issue")).getId(Action.this.issue)
          })
        ));
        context.append("</title>");
        context.appendNewLine();
        // channel - link
        context.appendIndent();
        context.append("<link>");
        {
          // The self link carries only issueId, so a reader who follows it is routed to this same
          // per-issue feed.
          String link = UrlUtil.getRssTemplateUri("IssueComments",new QueryParameter[]{
                            QueryParameter.newQueryParameter("issueId",Action.this.issueId)
          });
          context.append(HtmlStringUtil.html(link));
        }

        context.append("</link>");
        context.appendNewLine();
        // channel - description
        context.appendIndent();
        context.append("<description>");
        // The description uses the raw issueId parameter, not the entity's id.
        context.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueComments.Comments_to_{issue}",new Object[]{Action.this.issueId})));
        context.append("</description>");
        context.appendNewLine();


        // With no kept issue an empty IssueComment query is used. Otherwise the issue's accessible
        // comments are fetched, sorted with a false flag, and cut to the first 50.
        for (Entity comment : (Iterable<Entity>) (Iterable) QueryOperations.take(EntityOperations.equals(Action.this.issue,null) ?
            QueryOperations.empty("IssueComment") :
            ((IssueImpl)DnqUtils.getPersistentClassInstance(Action.this.issue, "Issue")).getAccessibleCommentsSorted(false, Action.this.issue)
            , 50)) {

          IssueComment_RssItemTemplate template = new IssueComment_RssItemTemplate();
          IssueComment_RssItemTemplate.set$Comment(template,comment);

          context.render(template,null);
        }
        // channel - end tag
        context.decreaseIndent();
        context.appendIndent();
        context.append("</channel>");
        context.appendNewLine();

        context.decreaseIndent();
        context.appendIndent();
        context.append("</rss>");
        context.appendNewLine();
      }
    }
  }
}
