package jetbrains.charisma.smartui.highlight;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;

import webr.framework.function.HtmlStringUtil;

/**
 * The summary and the description of an issue as HTML for a list, with the words of the search
 * (the text terms of the query the list shows) marked.
 */
public class IssueFieldsDecorator {
  public static final String HIGHLIGHT_CLASS = "highlight";

  private IssueFieldsDecorator() {
  }

  public static String getSummary(Entity issue, FilterData filterData) {
    return decorate(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null), filterData);
  }

  public static String getDescription(Entity issue, FilterData filterData) {
    return decorate(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), filterData);
  }

  /**
   * The start of the issue's description (at most 300 characters) escaped for HTML, for the
   * previews that other sites show of a link to the issue.
   */
  public static String getUnfurlDescription(Entity issue) {
    return getHightlighed(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), null, 300, 0);
  }

  private static List<String> terms(FilterData filterData) {
    List<String> terms = new ArrayList<String>();
    if (filterData == null || filterData.getFilter() == null) {
      return terms;
    }
    for (String term : filterData.getFilter().getTextSearch(null)) {
      if (term != null && term.trim().length() > 0) {
        terms.add(term.trim().toLowerCase(Locale.ROOT));
      }
    }
    return terms;
  }

  /**
   * The text escaped for HTML, each place where a search term occurs (ignoring case) wrapped in a
   * highlight span; where terms overlap the longer match wins.
   */
  static String decorate(String text, FilterData filterData) {
    return highlight(text, terms(filterData));
  }

  /**
   * A part of the text (at most maxLength characters, starting at most contextBefore characters
   * before the first word found) as HTML with the words marked; "..." shows where the text was cut.
   * Without a word found the part starts at the beginning of the text.
   */
  public static String getHightlighed(String text, String[] words, int maxLength, int contextBefore) {
    if (text == null) {
      return "";
    }
    List<String> terms = new ArrayList<String>();
    if (words != null) {
      for (String word : words) {
        if (word != null && word.trim().length() > 0) {
          terms.add(word.trim().toLowerCase(Locale.ROOT));
        }
      }
    }
    String lower = text.toLowerCase(Locale.ROOT);
    int first = -1;
    for (String term : terms) {
      int at = lower.indexOf(term);
      if (at >= 0 && (first < 0 || at < first)) {
        first = at;
      }
    }
    int start = first < 0 ? 0 : Math.max(0, first - contextBefore);
    int end = Math.min(text.length(), start + maxLength);
    StringBuilder out = new StringBuilder();
    if (start > 0) {
      out.append("...");
    }
    out.append(highlight(text.substring(start, end), terms));
    if (end < text.length()) {
      out.append("...");
    }
    return out.toString();
  }

  private static String highlight(String text, List<String> terms) {
    if (text == null) {
      return "";
    }
    if (terms.isEmpty()) {
      return HtmlStringUtil.html(text);
    }
    String lower = text.toLowerCase(Locale.ROOT);
    StringBuilder out = new StringBuilder();
    int i = 0;
    int plainStart = 0;
    while (i < text.length()) {
      int longest = 0;
      for (String term : terms) {
        if (term.length() > longest && lower.startsWith(term, i)) {
          longest = term.length();
        }
      }
      if (longest == 0) {
        i++;
        continue;
      }
      out.append(HtmlStringUtil.html(text.substring(plainStart, i)));
      out.append("<span class=\"").append(HIGHLIGHT_CLASS).append("\">");
      out.append(HtmlStringUtil.html(text.substring(i, i + longest)));
      out.append("</span>");
      i += longest;
      plainStart = i;
    }
    out.append(HtmlStringUtil.html(text.substring(plainStart)));
    return out.toString();
  }
}
