/*
 * Renders one comment entity as an RSS item element. The comment's issue, author, URL, text and
 * creation time each feed one child element, written through appendElement. The static set$ and
 * get$ accessors put and read the same "comment" template parameter, which renderTemplate reads
 * and casts without a null check. Each text value is HTML-escaped. A missing summary is left out
 * of the title, a missing author drops dc:creator, and a missing creation time drops pubDate.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One comment as an item of an RSS channel: the issue id and summary as the title, the link to the
 * comment on the issue page, the comment text, its author and the time it was written.
 * Parameter: "comment".
 */
public class IssueComment_RssItemTemplate extends TemplateComponent {
  public IssueComment_RssItemTemplate() {
    super(null, null, "IssueComment");
  }

  /**
   * Stores the comment under the "comment" key, which renderTemplate reads back.
   */
  public static void set$Comment(IssueComment_RssItemTemplate template, Entity comment) {
    template.getTemplateParameters().put("comment", comment);
  }

  public static Entity get$Comment(IssueComment_RssItemTemplate template) {
    return (Entity) template.getTemplateParameters().get("comment");
  }

  protected void renderTemplate(Map<String, Object> params, TBuilderContext context) {
    Entity comment = (Entity) params.get("comment");
    IssueCommentImpl commentImpl = (IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment");
    Entity issue = commentImpl.getIssue(comment);
    IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    Entity author = commentImpl.getAuthor(comment);
    String summary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    String url = commentImpl.getUrl(comment);

    context.appendIndent();
    context.append("<item>");
    context.appendNewLine();
    context.increaseIndent();
    // The title is the issue id, then the summary after a space: an id of ABC-1 and the summary
    // Crash give "ABC-1 Crash". A null summary gives only the id.
    appendElement(context, "title", issueImpl.getId(issue) + (summary == null ? "" : " " + summary));
    appendElement(context, "link", url);
    // The comment's URL also serves as its guid, so readers identify the item by its link.
    appendElement(context, "guid", url);
    appendElement(context, "description", commentImpl.getText(comment));
    // A comment without an author gets no dc:creator element.
    if (!EntityOperations.equals(author, null)) {
      appendElement(context, "dc:creator", ((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author));
    }
    // The creation time in epoch milliseconds. When it is missing, no pubDate element is written.
    Long created = (Long) PrimitiveAssociationSemantics.get(comment, "created", Long.class, null);
    if (created != null) {
      // RSS 2.0 dates are RFC 822 dates.
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
      // GMT and Locale.US make the date text the same on any server, with English day and month
      // names.
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      appendElement(context, "pubDate", format.format(new Date(created)));
    }
    context.decreaseIndent();
    context.appendIndent();
    context.append("</item>");
    context.appendNewLine();
  }

  /**
   * A null text becomes an empty element. Only the text is escaped, so the element name must be a
   * literal.
   */
  private static void appendElement(TBuilderContext context, String name, String text) {
    context.appendIndent();
    context.append("<" + name + ">");
    context.append(HtmlStringUtil.html(text == null ? "" : text));
    context.append("</" + name + ">");
    context.appendNewLine();
  }
}
