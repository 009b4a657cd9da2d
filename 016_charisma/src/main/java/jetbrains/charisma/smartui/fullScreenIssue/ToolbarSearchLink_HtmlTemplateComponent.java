/*
 * Renders one toolbar item: a link to the "Issues" page whose "q" query parameter is the query of
 * the LinksToolbarItem passed as "item", labelled with the item's text and followed by a span that
 * shows the item's size as a localized count. All values come from that one "item" parameter. The
 * component writes markup only and registers no child components or event handlers.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ToolbarSearchLink_HtmlTemplateComponent extends TemplateComponent {
  public ToolbarSearchLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public ToolbarSearchLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public ToolbarSearchLink_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public ToolbarSearchLink_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  public ToolbarSearchLink_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ToolbarSearchLink", templateParameters);
  }

  public ToolbarSearchLink_HtmlTemplateComponent() {
    super(null, null, "ToolbarSearchLink");
  }

  protected void renderTemplate(Map<String, Object> templateRootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"toolbarLink\"");
    builderContext.append(" href=\"");
    // The item's query is converted by the typeConvertManager bean into the "q" parameter, and the
    // whole URI is HTML-escaped because it sits inside an attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", ((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getQuery(), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The item text is HTML-escaped before it is written as the link label.
    builderContext.append(HtmlStringUtil.html(((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getText()));
    // The span carries the item text in its p0 attribute, and its id is derived from the
    // "sizeSpan" label together with that text, so items with different texts get different inputs
    // for their span ids.
    builderContext.append(" <span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sizeSpan"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getText())));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sizeSpan"), ((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getText()})));
    builderContext.append("\"");
    builderContext.append(">");
    // The size is HTML-escaped and passed as the argument of the "ToolbarSearchLink._{count}"
    // message, so the localizer sets the wording around the number.
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("ToolbarSearchLink._{count}", builderContext, new Object[]{HtmlStringUtil.html(((LinksToolbarItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")).getSize())});
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
