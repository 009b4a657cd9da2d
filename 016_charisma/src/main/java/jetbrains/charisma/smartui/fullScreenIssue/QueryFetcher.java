/*
 * Recovers the search context (folder, query text and optional index) that led the user to an
 * issue. fetch parses the HTTP Referer. For issue list, tag and saved-search pages the context
 * comes from the path and the q parameter. For an issue-to-issue move it is looked up in a session
 * map that put filled beforehand, keyed by source and target issue id. Reading an entry removes
 * it, so each put serves one fetch.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import org.apache.commons.lang.StringUtils;

public class QueryFetcher {

  private static final String FSI_TEMPLATE_NAME = "issue";

  private static final String ISSUE_LIST_TEMPLATE_NAME = "issues";

  private static final String TAG_TEMPLATE_NAME = "tag";

  private static final String SEARCH_TEMPLATE_NAME = "search";

  protected static Log log = LogFactory.getLog(QueryFetcher.class);

  public QueryFetcher() {
  }

  public static QueryInfo fetch(String currentIssueId) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return null;
    }
    // With no Referer header there is nothing to rebuild, so null is returned.
    String referrer = request.getHeader("referer");
    if (referrer == null) {
      return null;
    }
    try {
      URL referrerUrl = new URL(referrer);
      String path = referrerUrl.getPath();
      if (path == null || path.length() == 0) {
        return null;
      }
      String context = request.getContextPath();
      // Strips the servlet context path so the first segment is the template name, e.g. path
      // /ctx/issues/ABC with context /ctx becomes issues/ABC, which splits into issues and ABC.
      if (context != null && context.length() > 0 && path.startsWith(context)) {
        path = StringUtils.substring(path, context.length());
      }
      if (path.startsWith("/")) {
        path = StringUtils.substring(path, 1);
      }
      // If stripping leaves an empty path, split yields one empty segment that matches no
      // template, and null is returned.
      String[] pathElements = path.split("/");
      if (pathElements == null || pathElements.length == 0) {
        return null;
      }
      String rootTemplateName = pathElements[0].toLowerCase();
      if (eqIssuesName(ISSUE_LIST_TEMPLATE_NAME, rootTemplateName)) {
        return fetchIssueList(referrerUrl, pathElements);
      } else if (eqTagName(TAG_TEMPLATE_NAME, rootTemplateName) || eqSearchName(SEARCH_TEMPLATE_NAME, rootTemplateName)) {
        return fetchWatchFolder(rootTemplateName, referrerUrl, pathElements);
      } else if (eqIssueName(FSI_TEMPLATE_NAME, rootTemplateName)) {
        return fetchFullScreenIssueQuery(currentIssueId, referrerUrl, pathElements);
      }
    } catch (MalformedURLException e) {
      // A Referer that is not a valid URL is logged at warn level and treated as absent.
      if (log.isWarnEnabled()) {
        log.warn("Malformed referrer url", e);
      }
    }
    return null;
  }

  public static void put(String fromIssueId, String toIssueId, String query, Entity folder, Integer index) {
    if (fromIssueId == null || fromIssueId.length() == 0) {
      return;
    }
    if (toIssueId == null || toIssueId.length() == 0) {
      return;
    }
    // Nothing is stored when there is neither a folder nor a query, since such an entry would hold
    // no context.
    if ((EntityOperations.equals(folder, null)) && (query == null || query.length() == 0)) {
      return;
    }
    getQueryInfos().put(toKey(fromIssueId, toIssueId), new QueryInfo(folder, query, index));
  }

  private static String toKey(String fromIssueId, String toIssueId) {
    // Keys depend on direction: moving from A-1 to A-2 gives A-1->A-2, which differs from the
    // reverse move.
    return fromIssueId + "->" + toIssueId;
  }

  private static QueryInfo fetchIssueList(URL referrerUrl, String[] pathElements) {
    String query = getParameter(referrerUrl, "q");
    String projectKey;
    // The project key comes from the second path segment when there is one, otherwise from the
    // projectKey parameter.
    if (pathElements.length >= 2) {
      projectKey = pathElements[1];
    } else {
      projectKey = getParameter(referrerUrl, "projectKey");
    }
    Entity folder = IssueFolderUtil.getContextFolder(null, projectKey, query);
    // Null when neither a context folder nor a non-empty query was found.
    return EntityOperations.equals(folder, null) && (query == null || query.length() <= 0) ? null : new QueryInfo(folder, query, null);
  }

  private static QueryInfo fetchWatchFolder(String templateName, URL referrerUrl, String[] pathElements) {
    // The folder id is the decoded last path segment; tag pages look it up as a tag, search pages
    // as a saved query.
    String id = decode(pathElements[pathElements.length - 1]);
    Entity folder = eqTemplateName(templateName, TAG_TEMPLATE_NAME) ? IssueTagImpl.findById(id) : SavedQueryImpl.findById(id);
    String query = getParameter(referrerUrl, "q");
    return EntityOperations.equals(folder, null) && (query == null || query.length() <= 0) ? null : new QueryInfo(folder, query, null);
  }

  private static QueryInfo fetchFullScreenIssueQuery(String toIssueId, URL referrerUrl, String[] pathElements) {
    String fromIssueId;
    if (pathElements.length >= 2) {
      fromIssueId = pathElements[1];
    } else {
      fromIssueId = getParameter(referrerUrl, "issueId");
    }
    // remove makes the lookup one-shot: a second fetch for the same pair gets null unless put runs
    // again.
    QueryInfo queryInfo = getQueryInfos().remove(toKey(fromIssueId, toIssueId));
    return queryInfo;
  }

  private static Map<String, QueryInfo> getQueryInfos() {
    return (Map<String, QueryInfo>) BaseApplication.getSessionField("queryInfos");
  }

  private static String getParameter(URL url, String key) {
    String value = null;
    String query = url.getQuery();
    if (query != null && query.length() > 0) {
      String[] pairs = query.split("&");
      if (pairs != null) {
        // The key is matched as a case-insensitive prefix that includes the equals sign, so q
        // matches Q=a%20b (decoded to a b) but not qx=1; the first match wins.
        key = (key + "=").toLowerCase();
        for (String pair : pairs) {
          if (pair.toLowerCase().startsWith(key)) {
            value = decode(StringUtils.substring(pair, key.length()));
            break;
          }
        }
      }
    }
    return value;
  }

  private static String decode(String original) {
    try {
      return URLDecoder.decode(original, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // The Java platform always supports UTF-8, so this branch is not expected to run.
      throw new RuntimeException(e);
    }
  }

  private static boolean eqSearchName(Object a, Object b) {
    // Null-safe equality; fetch passes the non-null template constant first.
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean eqTagName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean eqIssueName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean eqIssuesName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean eqTemplateName(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }


  public static class QueryInfo {

    private String myQuery;

    private Entity myFolder;

    private Integer myIndex;

    public QueryInfo(Entity folder, String query, Integer index) {
      setFolder(folder);
      setQuery(query);
      setIndex(index);
    }


    public String getQuery() {
      return myQuery;
    }

    private void setQuery(String value) {
      myQuery = value;
    }

    public Entity getFolder() {
      return myFolder;
    }

    private void setFolder(Entity value) {
      myFolder = value;
    }

    public Integer getIndex() {
      return myIndex;
    }

    private void setIndex(Integer value) {
      myIndex = value;
    }
  }
}
