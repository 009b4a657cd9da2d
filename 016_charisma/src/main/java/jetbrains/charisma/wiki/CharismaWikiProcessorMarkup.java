package jetbrains.charisma.wiki;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.mps.webr.wiki.processor.runtime.utils.HtmlAttribute;
import jetbrains.mps.webr.wiki.processor.runtime.utils.TagTitle;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renders one text of wiki markup as HTML, inside a "wiki text" div:
 * <ul>
 * <li>"{quote}" lines enclose a blockquote, "{code}" and "{noformat}" lines enclose preformatted
 * text that is not processed further;</li>
 * <li>"=Heading=" lines become headings, stack traces become toggleable blocks;</li>
 * <li>in the other lines, "*Strong*" is strong, "!Image.png!" an image and issue ids links to
 * the issues the current user may read; these lines are separated by line breaks.</li>
 * </ul>
 * All other text is escaped.
 */
public class CharismaWikiProcessorMarkup implements IWikiProcessor {
  protected static Log log = LogFactory.getLog(CharismaWikiProcessorMarkup.class);

  private static final Pattern INLINE = Pattern.compile(CharismaWikiProcessor.IMAGE.pattern() + "|" + CharismaWikiProcessor.STRONG.pattern() + "|" + CharismaWikiProcessor.ISSUE_ID.pattern());
  private static final TagTitle IMG = new TagTitle("img");

  private final String text;
  private AttributeManufacture attrFilter;
  private boolean issueLinkUseGlobalLinks;
  private boolean noJS;
  private boolean exceptionsExpanded;

  public CharismaWikiProcessorMarkup(String text) {
    this.text = text;
  }

  /**
   * Makes the attributes of the tags the markup writes (image src); without it the values are
   * written as given.
   */
  public void setCharismaWikiProcessor_attrFilter(AttributeManufacture attrFilter) {
    this.attrFilter = attrFilter;
  }

  /**
   * Issue links get the issue's absolute URL when set, else its path on the server.
   */
  public void setIssueLinkuseGlobalLinks(boolean useGlobalLinks) {
    this.issueLinkUseGlobalLinks = useGlobalLinks;
  }

  /**
   * Stack trace toggles get no click handler when set.
   */
  public void setCharismaWikiProcessor_noJS(boolean noJS) {
    this.noJS = noJS;
  }

  /**
   * Stack traces are shown expanded when set, else collapsed to their first line.
   */
  public void setCharismaWikiProcessor_exceptionsExpanded(boolean exceptionsExpanded) {
    this.exceptionsExpanded = exceptionsExpanded;
  }

  /**
   * The HTML of the markup. When the markup fails to render, its text is written escaped
   * instead, with its line breaks.
   */
  public String processSafe() {
    StringBuilder out = new StringBuilder();
    out.append("<div class=\"wiki text\">");
    try {
      StringBuilder body = new StringBuilder();
      String[] lines = CharismaWikiProcessor.lines(text);
      appendBlocks(lines, 0, lines.length, body);
      out.append(body);
    } catch (RuntimeException e) {
      if (log.isErrorEnabled()) {
        log.error("Can't render wiki markup", e);
      }
      out.append(BaseHtmlStringUtil.html(text).replaceAll("\r\n|\n|\r", "<br/>\n"));
    }
    out.append("</div>");
    return out.toString();
  }

  public void processSafe(TBaseBuilderContext builderContext) {
    builderContext.append(processSafe());
  }

  private void appendBlocks(String[] lines, int from, int to, StringBuilder out) {
    // Set after a line of text, so that the next line of text is put on a new line.
    boolean afterText = false;
    CharismaStackTraceCollapser collapser = null;
    int i = from;
    while (i < to) {
      String line = lines[i];
      Matcher tag = CharismaWikiProcessor.BLOCK_TAG.matcher(line);
      int close = (tag.matches() ? CharismaWikiProcessor.findClosingTag(lines, i + 1, to, tag.group(1)) : -1);
      if (close >= 0) {
        // A tag without its closing tag is left as text.
        if ("quote".equals(tag.group(1))) {
          out.append("<blockquote>");
          appendBlocks(lines, i + 1, close, out);
          out.append("</blockquote>");
        } else {
          boolean code = "code".equals(tag.group(1));
          out.append(code ? "<pre><code>" : "<pre>");
          out.append(BaseHtmlStringUtil.html(CharismaWikiProcessor.join(lines, i + 1, close)));
          out.append(code ? "</code></pre>" : "</pre>");
        }
        afterText = false;
        i = close + 1;
        continue;
      }
      Matcher heading = CharismaWikiProcessor.HEADING.matcher(line);
      if (heading.matches()) {
        int level = heading.group(1).length();
        out.append("<h").append(level).append(">");
        appendInline(heading.group(2), out);
        out.append("</h").append(level).append(">");
        afterText = false;
        i++;
        continue;
      }
      if (i + 1 < to && CharismaWikiProcessor.TRACE_HEAD.matcher(line).matches() && CharismaWikiProcessor.TRACE_LINE.matcher(lines[i + 1]).matches()) {
        int end = i + 1;
        while (end < to && CharismaWikiProcessor.TRACE_LINE.matcher(lines[end]).matches()) {
          end++;
        }
        if (collapser == null) {
          collapser = new CharismaStackTraceCollapser(new BufferBuilderContext(out), noJS);
        }
        // The head is the first line; the body is the whole trace, first line included.
        IWikiProcessor head = new PlainTextProcessor(line);
        IWikiProcessor body = new PlainTextProcessor(CharismaWikiProcessor.join(lines, i, end));
        if (exceptionsExpanded) {
          collapser.appendExpandedExceptionMarkup(head, body);
        } else {
          collapser.appendCollapsedExceptionMarkup(head, body);
        }
        afterText = false;
        i = end;
        continue;
      }
      if (afterText) {
        out.append("<br/>\n");
      }
      appendInline(line, out);
      afterText = true;
      i++;
    }
  }

  private void appendInline(String line, StringBuilder out) {
    Matcher matcher = INLINE.matcher(line);
    int pos = 0;
    while (pos < line.length() && matcher.find(pos)) {
      out.append(BaseHtmlStringUtil.html(line.substring(pos, matcher.start())));
      if (matcher.group(1) != null) {
        appendImage(matcher.group(1), out);
        pos = matcher.end();
      } else if (matcher.group(2) != null) {
        out.append("<strong>");
        appendInline(matcher.group(2), out);
        out.append("</strong>");
        pos = matcher.end();
      } else if (CharismaWikiProcessor.isIssueIdEnd(line, matcher.end())) {
        appendIssueId(matcher.group(), out);
        pos = matcher.end();
      } else {
        // Not an issue id ("ABC-12x"): only the first char is taken as text, so the rest of it is
        // searched again.
        out.append(BaseHtmlStringUtil.html(line.substring(matcher.start(), matcher.start() + 1)));
        pos = matcher.start() + 1;
      }
    }
    if (pos < line.length()) {
      out.append(BaseHtmlStringUtil.html(line.substring(pos)));
    }
  }

  private void appendImage(String name, StringBuilder out) {
    HtmlAttribute src = (attrFilter == null ? new HtmlAttribute("src", name) : attrFilter.create("src", name, IMG));
    out.append("<img ").append(src.toString()).append("/>");
  }

  /**
   * An id of an issue that the current user may read becomes a link to it, titled with its
   * summary and marked when the issue is resolved; any other id stays text.
   */
  private void appendIssueId(String id, StringBuilder out) {
    Entity issue = IssueImpl.fromId(id);
    IssueImpl issueImpl = (issue == null ? null : (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue"));
    if (issue == null || issueImpl.isDraft(issue) || !(issueImpl.isAccessible(Operation.READ, issue))) {
      out.append(BaseHtmlStringUtil.html(id));
      return;
    }
    out.append("<a href=\"").append(BaseHtmlStringUtil.html(getIssueUrl(issueImpl, issue))).append("\"");
    out.append(" title=\"").append(BaseHtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))).append("\"");
    out.append(" data-issue-id=\"").append(BaseHtmlStringUtil.html(issue.toIdString())).append("\"");
    if (issueImpl.isResolved(issue)) {
      out.append(" class=\"issue-resolved\"");
    }
    out.append(">").append(BaseHtmlStringUtil.html(id)).append("</a>");
  }

  /**
   * The path part of the issue's URL against the configured base URL, unless global links are
   * on.
   */
  private String getIssueUrl(IssueImpl issueImpl, Entity issue) {
    String absoluteUrl = issueImpl.getUrl(issue);
    if (issueLinkUseGlobalLinks) {
      return absoluteUrl;
    }
    String baseUrl = (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "baseUrl", String.class, null);
    try {
      return new URL(new URL(baseUrl), absoluteUrl).getPath();
    } catch (MalformedURLException e) {
      throw new IllegalStateException("Bad base URL " + baseUrl, e);
    }
  }

  /**
   * Text taken as is: escaped, with its line breaks kept (stack traces go into pre tags).
   */
  private static class PlainTextProcessor implements IWikiProcessor {
    private final String text;

    private PlainTextProcessor(String text) {
      this.text = text;
    }

    public String processSafe() {
      return BaseHtmlStringUtil.html(text);
    }

    public void processSafe(TBaseBuilderContext builderContext) {
      builderContext.append(processSafe());
    }
  }

  /**
   * Lets the stack trace collapser write into the HTML being built.
   */
  private static class BufferBuilderContext implements TBaseBuilderContext {
    private final StringBuilder buffer;

    private BufferBuilderContext(StringBuilder buffer) {
      this.buffer = buffer;
    }

    public TBaseBuilderContext append(String text) {
      buffer.append(text);
      return this;
    }
  }
}
