/*
 * Renders a markup cheat sheet as a div holding three example snippets and a link to the markup
 * help page. The "usesMarkdown" parameter picks Markdown or wiki syntax. initTemplateProperties
 * computes linkPrefix, which renderTemplate concatenates into the link. No default is set for
 * "usesMarkdown", so a missing value makes its Boolean unboxing throw NullPointerException.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MarkupHelp_HtmlTemplateComponent extends TemplateComponent {
  /**
   * URL prefix ending in "/" that is placed in front of the relative help page path.
   */
  private String linkPrefix;

  public MarkupHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MarkupHelp_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MarkupHelp", templateParameters);
  }

  public MarkupHelp_HtmlTemplateComponent() {
    super(null, null, "MarkupHelp");
  }

  protected void initTemplateProperties() {
    // During request processing, the prefix is the root URI from UrlUtil. Outside one, it is the
    // "baseUrl" property of the notificationsConfig entity plus "/". For example, a baseUrl of
    // "/tracker" leads to the link "/tracker/markup?tab=wiki".
    this.linkPrefix = BaseApplication.isInsideRequestProcessing() ? UrlUtil.getRootURI() : (String) ((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "baseUrl", String.class, null)) + "/";
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Unlike the submit button, the id depends only on the "id" parameter and the labeled input
    // name "markupHelp", with no entity.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markupHelp"));
    setRefreshElementId(id);

    // A true result from tryRenderHidden ends rendering before any markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markupHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markupHelp"))));
    builderContext.append("\"");
    builderContext.append(" class=\"wiki-help\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Markdown branch shows image, bold and heading syntax and links to the markdown tab of
    // the help page.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("usesMarkdown")) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">![Alt text](attachment.png)</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">**Strong**</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\"># Heading</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"wiki-help__i\" href=\"");
      // The link is HTML-escaped after concatenation, so characters from the configured baseUrl
      // are escaped too.
      builderContext.append(HtmlStringUtil.html(this.linkPrefix + "markup?tab=markdown"));
      builderContext.append("\" target=\"_blank\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MarkdownHelp.help", builderContext, new Object[]{});
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // The wiki branch shows the same three examples in wiki syntax and links to the wiki tab.
      builderContext.appendIndent();
      builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">!Image.png!</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">*Strong*</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"wiki-help__i wiki-help__i_example\">=Heading=</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"wiki-help__i\" href=\"");
      builderContext.append(HtmlStringUtil.html(this.linkPrefix + "markup?tab=wiki"));
      builderContext.append("\" target=\"_blank\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WikiHelp.more", builderContext, new Object[]{});
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Indentation is restored to the level of the opening div before the div is closed.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
