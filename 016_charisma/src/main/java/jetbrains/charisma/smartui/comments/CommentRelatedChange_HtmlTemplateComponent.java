/*
 * Writes the changes made with a comment as an HTML unordered list, with one item per element of
 * the "change" parameter, escaped as text. Rendering is a single pass, and the component keeps no
 * state of its own.
 */
package jetbrains.charisma.smartui.comments;

import java.util.List;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Writes the changes made together with a comment (the "change" parameter), one list item each,
 * under the comment's text. It has no child components.
 */
public class CommentRelatedChange_HtmlTemplateComponent extends TemplateComponent {
  public CommentRelatedChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentRelatedChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentRelatedChange", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> $rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul class=\"comment-related-change\">");
    // The "change" parameter must be a List. A missing one throws NullPointerException here, and
    // an empty list writes an empty ul.
    for (Object change : (List) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")) {
      builderContext.append("<li>");
      // Each element goes through HtmlStringUtil.html, so markup characters in the change text are
      // escaped rather than rendered.
      builderContext.append(HtmlStringUtil.html(change));
      builderContext.append("</li>");
    }
    // The items are written with no indent or newline between them, so the whole list stays on one
    // output line.
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
