/*
 * Builds an RSS 2.0 feed of issue comments, optionally narrowed by folder parameter "p" and search
 * query "q". The Action constructor does all data work at once: it reads both request parameters,
 * logs in a guest if nobody is logged in, and resolves the comments inside a transient session
 * that it opens, and later commits or aborts, only when no session was already active. Comments
 * are then narrowed to those whose issue is readable and which pass their own access check, and
 * are ordered by "created". RssTemplateImpl later renders the title, a self link rebuilt from p
 * and q, and at most 50 comment items. A null comments field marks a feed that must not be shown.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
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

public class Comments_RssTemplate extends RssTemplateFactory {

  public Comments_RssTemplate() {
    super("Comments");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

  /**
   * Tells "p supplied but unknown" apart from "p absent", so a mistyped folder gives no feed
   * instead of falling back to all comments.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

    /*
      action
    */
  private class Action extends RSSAction {
    /**
     * p holds the folder id and q the search text, both copied from the request and reused when
     * the feed's own link is built.
     */
    private String p;
    private String q;
    /**
     * Null means access was refused, the folder was not found, or a SecurityException occurred;
     * hasAccess then rejects the feed.
     */
    private Iterable<Entity> comments;
    private String title;

    public Action(String actionName, String windowId) {
      super(actionName, windowId);

      String p_String = BaseApplication.getRequest().getParameter("p");
      if (p_String != null && p_String.length() > 0) {
        p = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(p_String, String.class.getName());
      }

      String q_String = BaseApplication.getRequest().getParameter("q");
      if (q_String != null && q_String.length() > 0) {
        q = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(q_String, String.class.getName());
      }

      FilterData filterData = null;

      // True only when this constructor opened the session, so the finally block never ends a
      // session that belongs to the caller.
      boolean transientSessionEnabled = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession session = DnqUtils.beginTransientSession();
      // Stays true on every early return or exception, so the session is aborted unless the whole
      // constructor body completed.
      boolean abort = true;
      try {
        boolean accessGranted = RssUtil.loginGuestIfNullIsLogged();

        if (!accessGranted) {
          // Returning here leaves comments null and abort true, so the feed is refused and nothing
          // is committed.
          return;
        }

        try {
          Entity p_Folder = IssueFolderUtil.findById(p);
          // Example: p="abc" with no matching folder gives a null feed, while p missing with q="x"
          // falls through to the filter branch.
          if (EntityOperations.equals(p_Folder, null) && isNotEmpty(p)) {
            comments = null;
            return;
          }

          // With neither a folder nor a query, the feed covers every comment not flagged deleted,
          // over all issues.
          if (EntityOperations.equals(p_Folder, null) && isEmpty(q)) {
            comments = QueryOperations.query(null, "IssueComment", new UnaryNot(new PropertyEqual("deleted", java.lang.Boolean.TRUE)));
          } else {
            // Otherwise issues come from the folder and query filter for the current user, and the
            // distinct comments of those issues are kept, still minus deleted ones.
            filterData = FilterData.create(q, p_Folder, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), -1);
            Iterable<Entity> issues = filterData.getIssues(false, false);
            Iterable<Entity> issuesComments = QueryOperations.selectManyDistinct(issues, "comments");
            comments = QueryOperations.query(issuesComments, "IssueComment", new UnaryNot(new PropertyEqual("deleted", java.lang.Boolean.TRUE)));
          }
          // Each comment is checked twice: READ access on its issue, then the comment's own access
          // check. The survivors are re-queried so they can be sorted by "created".
          comments = QueryOperations.query(
                            Sequence.fromIterable(comments).where(new IWhereFilter<Entity>() {
                              public boolean accept(Entity it) {



                                return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "issue"), "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(it, "issue")) &&
                                    ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
                              }
                            }),
                            "IssueComment", new SortByProperty(null, "created", false)
          );

        } catch (SecurityException e) {
          // A permission failure while querying gives the same result as a refused guest login: no
          // feed.
          comments = null;
        }

        // filterData stays null in the all-comments case and when a SecurityException is thrown
        // before it is built, so the title is then just the application name.
        title = (filterData == null) ?
            ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() :
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
                "Comments.{YouTrack}_-_Comments_of_{search_query_name}",
                new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), SpecialFolders.getPageTitle(filterData.getFolder(), q, null)});

        abort = false;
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
        // Both the data built in the constructor and the feed-wide rule must allow access.
        return Action.this.comments != null && RssUtil.isFeedAccessible();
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
        context.append(HtmlStringUtil.html(Action.this.title));
        context.append("</title>");
        context.appendNewLine();
        // channel - link
        context.appendIndent();
        context.append("<link>");
        {
          // Feeding p and q back into the link makes the channel point to this same filtered feed.
          QueryParameter[] parameters = new QueryParameter[]{
              QueryParameter.newQueryParameter("p", p),
              QueryParameter.newQueryParameter("q", q)
          };
          String link = UrlUtil.getRssTemplateUri("Comments", parameters);
          context.append(HtmlStringUtil.html(link));
        }

        context.append("</link>");
        context.appendNewLine();
        // channel - description
        context.appendIndent();
        context.append("<description>");
        context.append("</description>");
        context.appendNewLine();

        // At most 50 comments are emitted, each rendered by the shared comment item template.
        for (Entity comment : QueryOperations.take(Action.this.comments, 50)) {
          IssueComment_RssItemTemplate template = new IssueComment_RssItemTemplate();
          IssueComment_RssItemTemplate.set$Comment(template, comment);

          context.render(template, null);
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
