/*
 * Writes wiki HTML for an exception block that the reader toggles between a one-line title and the
 * full trace, either initially expanded or initially collapsed. Both append methods walk the same
 * six-part markup array, writing the trimmed head text as the title and streaming the body
 * processor straight into the shared builder context. A localized shortcut hint, built once per
 * instance in the constructor, fills the title attribute of the trace element. With noJs set, the
 * toggle span gets no onclick handler.
 */
package jetbrains.charisma.wiki;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CharismaStackTraceCollapser {
  /**
   * Fragment order is shared with collapsedMarkup: [0] opens the toggle span, [1] is the optional
   * onclick, [2] opens the title pre, [3] closes it and starts the trace pre's title attribute,
   * [4] closes that attribute, [5] closes everything. Here the title and ellipsis are hidden, the
   * trace is visible and the toggle carries wiki-minus.
   */
  private static String[] expandedMarkup = new String[]{
    "<div><span class=\"wiki-plus wiki-minus\"",
    " onclick=\"WikiUtil.wikiCollapse(this)\"",
    "></span><pre class=\"wiki-exception-title wiki-hidden\">",
    "</pre><span class=\"wiki-hellip wiki-hidden\">&hellip;</span><pre class=\"wiki-exception\" title=\"",
    "\">",
    "</pre></div>"
  };
  /**
   * Opposite visibility: title and ellipsis shown, trace hidden by wiki-hidden, and the outer div
   * gets a wrapper class.
   */
  private static String[] collapsedMarkup = new String[]{
    "<div class=\"wiki-exception-wrapper\"><span class=\"wiki-plus\"",
    " onclick=\"WikiUtil.wikiCollapse(this)\"",
    "></span><pre class=\"wiki-exception-title\">",
    "</pre><span class=\"wiki-hellip\">&hellip;</span><pre class=\"wiki-exception wiki-hidden\" title=\"",
    "\">",
    "</pre></div>"
  };

  private TBaseBuilderContext builderContext;
  private String title;
  private boolean noJs;

  public CharismaStackTraceCollapser(TBaseBuilderContext builderContext, boolean noJs) {
    this.builderContext = builderContext;
    this.noJs = noJs;

    // The hint combines two key strokes as presented on Windows with Internet Explorer and the
    // first stroke's description, and is passed through BaseHtmlStringUtil.html before it is
    // placed inside a title attribute.
    this.title = BaseHtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaStackTraceCollapser.{shortcut}_or_{shortcut}_{description}", new Object[]{
      ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getPresentation(UserOS.WINDOWS, UserBrowser.INTERNET_EXPLORER),
      ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions").getPresentation(UserOS.WINDOWS, UserBrowser.INTERNET_EXPLORER),
      ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getDescription()
    }));

  }

  public void appendExpandedExceptionMarkup(IWikiProcessor head, IWikiProcessor body) {
    // noJs drops fragment [1], leaving the toggle span without a click handler.
    String markup = expandedMarkup[0] +
      (noJs ? "" : expandedMarkup[1]) +
      expandedMarkup[2];

    final TBaseBuilderContext context = this.builderContext;
    context.append(markup);
    // The head is rendered to a string so it can be trimmed; the body below is written straight
    // into the context instead.
    context.append(trim_98e70a_a0a0b0c0a(head.processSafe()));
    context.append(expandedMarkup[3]);
    context.append(title);
    context.append(expandedMarkup[4]);
    // The body has to land between fragments [4] and [5] so that it ends up inside the trace pre.
    body.processSafe(this.builderContext);
    context.append(expandedMarkup[5]);
  }

  public void appendCollapsedExceptionMarkup(IWikiProcessor head, IWikiProcessor body) {
    String markup = collapsedMarkup[0] +
      (noJs ? "" : collapsedMarkup[1]) +
      collapsedMarkup[2];

    final TBaseBuilderContext context = this.builderContext;
    context.append(markup);
    context.append(trim_98e70a_a0a0b0c0b(head.processSafe()));
    context.append(collapsedMarkup[3]);
    context.append(title);
    context.append(collapsedMarkup[4]);
    body.processSafe(this.builderContext);
    context.append(collapsedMarkup[5]);
  }

  /**
   * Null-preserving trim: a null value stays null.
   */
  public static String trim_98e70a_a0a0b0c0a(String value) {
    return (value == null ? null : value.trim());
  }

  public static String trim_98e70a_a0a0b0c0b(String value) {
    return (value == null ? null : value.trim());
  }
}
