/*
 * Renders the status line of an issue list from the pagerInfo and filterData parameters. It shows
 * the found-issues count, the current sort with an optional link to switch it, and the page links.
 * Either parameter may be null: without pagerInfo the count text is empty, and without filterData
 * both the sort part and the page links are left out. Page links are plain hrefs that
 * SpecialFolders builds from the folder, the input query and a first row. The count and sort links
 * carry only widget markup, and the page handles their clicks.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The line under the search panel of the issue list: how many issues were found ("issuesFound";
 * a count that is only estimated is counted exactly on a click), how they are sorted ("sortByLink"
 * opens the sort settings; "sortByRelevance" and "sortByUpdated" switch the default order where
 * the search allows ordering by relevance) and the links to the other pages of the list. The page
 * handles the clicks. Parameters: "filterData", "pagerInfo".
 */
public class StatusLine_HtmlTemplateComponent extends TemplateComponent {
  public StatusLine_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public StatusLine_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public StatusLine_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "StatusLine", params);
  }

  public StatusLine_HtmlTemplateComponent() {
    super(null, null, "StatusLine");
  }

  /**
   * "N issues", or "more than N issues" while the total is only estimated.
   */
  public String getIssuesCountString(PagerInfo pagerInfo) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    // With no pagerInfo the result is "", which leaves the issuesFound span empty.
    if (pagerInfo == null) {
      return "";
    }
    if (pagerInfo.isExactTotalSize()) {
      // For an exact total of 42, the {0}_issues message is formatted with 42. The estimate
      // message uses the same total as its "more than" figure.
      return localizer.localizedMsg("StatusLine.{0}_issues", new Object[]{pagerInfo.getTotalSize()});
    }
    return localizer.localizedMsg("StatusLine.More_than_{0}_issues", new Object[]{pagerInfo.getTotalSize()});
  }

  private String sortString(FilterData filterData) {
    StringBuilder text = new StringBuilder();
    // Only field sorts are listed, each shown as its field's presentation followed by its
    // direction string and joined by ", ". Other sort kinds are skipped, so with no field sorts
    // the result is empty.
    for (SortProperty sort : filterData.getSort()) {
      if (sort instanceof FieldSort) {
        if (text.length() > 0) {
          text.append(", ");
        }
        text.append(((FieldSort) sort).getField().getPresentation()).append(((FieldSort) sort).getSortDirectionString());
      }
    }
    return text.toString();
  }

  private void pageLink(TBuilderContext builderContext, FilterData filterData, int firstRow, String text, boolean current) {
    // The current page is shown as plain text with no link, and the text is escaped in both
    // branches.
    if (current) {
      builderContext.append("<span class=\"pager__current\">");
      builderContext.append(HtmlStringUtil.html(text));
      builderContext.append("</span>");
      return;
    }
    builderContext.append("<a class=\"pager__page\" href=\"");
    // Each link reopens the same folder and input query starting from the given first row, so
    // paging works through the URL.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(filterData.getFolder(), filterData.getFilter().getInputQuery(), firstRow)));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(text));
    builderContext.append("</a>");
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("statusLine")});
    // The status line's element id is registered as its refresh target, and the same id expression
    // is checked again when the div is written.
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    PagerInfo pagerInfo = (PagerInfo) getTemplateParameters().get("pagerInfo");
    FilterData filterData = (FilterData) getTemplateParameters().get("filterData");
    builderContext.appendIndent();
    builderContext.append("<div class=\"statusLine\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("statusLine")})));
    builderContext.append("\">");
    builderContext.append("<span class=\"issuesFound\"");
    WidgetMarkup.attributes(builderContext, "issuesFound");
    builderContext.append(">");
    // The count span is written even when its text is empty, so the issuesFound widget exists with
    // or without pagerInfo.
    builderContext.append(HtmlStringUtil.html(getIssuesCountString(pagerInfo)));
    builderContext.append("</span>");
    if (filterData != null) {
      builderContext.append(" <span class=\"statusLine__sort\">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("StatusLine.Sort_by", new Object[0])));
      builderContext.append(" <a href=\"javascript:void(0)\"");
      WidgetMarkup.attributes(builderContext, "sortByLink");
      builderContext.append(">");
      String sorts = sortString(filterData);
      // An empty sortString means there is no explicit field sort. The link then names the default
      // order: relevance when the search can be sorted by relevance, and updated otherwise.
      builderContext.append(HtmlStringUtil.html(sorts.length() > 0 ? sorts : localizer.localizedMsg(filterData.canBeSortedByRelevance() ? "StatusLine.relevance" : "StatusLine.updated", new Object[0])));
      builderContext.append("</a>");
      // The switch link appears only under the default order and only where switching to relevance
      // is allowed. When relevance is the default, it offers sort by updated through the
      // sortByUpdated widget; otherwise it offers sort by relevance.
      if (sorts.length() == 0 && filterData.canSwitchToSortingByRelevance()) {
        boolean relevance = filterData.canBeSortedByRelevance();
        builderContext.append(" <a href=\"javascript:void(0)\"");
        WidgetMarkup.attributes(builderContext, relevance ? "sortByUpdated" : "sortByRelevance");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg(relevance ? "StatusLine.Sort_by_updated" : "StatusLine.Sort_by_relevance", new Object[0])));
        builderContext.append("</a>");
      }
      builderContext.append("</span>");
    }
    // The pager needs both parameters and more than one page, so a single page of results shows no
    // page links.
    if (pagerInfo != null && filterData != null && pagerInfo.getPagesCount() > 1) {
      builderContext.append(" <span class=\"pager\">");
      if (pagerInfo.hasPrevPage()) {
        pageLink(builderContext, filterData, pagerInfo.getPrevPageFirstRow(), localizer.localizedMsg("StatusLine.Previous", new Object[0]), false);
      }
      // This ellipsis marks page buttons hidden before the visible range; the matching one after
      // the loop marks hidden buttons after it.
      if (pagerInfo.hasInvisibleLeadingPageButtons()) {
        builderContext.append("<span class=\"pager__gap\">&hellip;</span>");
      }
      for (int index : pagerInfo.getPageButtonsIndexes()) {
        // Each visible button links to its page's first row under that page's label, and pageLink
        // shows the current page as plain text.
        pageLink(builderContext, filterData, pagerInfo.getPageButtonFirstRow(index), pagerInfo.getPageButtonPage(index), pagerInfo.isCurrentPageButton(index));
      }
      if (pagerInfo.hasInvisibleTrailingPageButtons()) {
        builderContext.append("<span class=\"pager__gap\">&hellip;</span>");
      }
      if (pagerInfo.hasNextPage()) {
        pageLink(builderContext, filterData, pagerInfo.getNextPageFirstRow(), localizer.localizedMsg("StatusLine.Next", new Object[0]), false);
      }
      builderContext.append("</span>");
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
