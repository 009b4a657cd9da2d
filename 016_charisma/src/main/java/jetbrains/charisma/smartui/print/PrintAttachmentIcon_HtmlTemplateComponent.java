/*
 * Writes a paper-clip icon span when the issue in the "issue" parameter has attachments, according
 * to IssueImpl, and writes nothing otherwise. It creates no child components. It is built as a
 * child of the vote-and-comment print row, which passes it the issue.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class PrintAttachmentIcon_HtmlTemplateComponent extends TemplateComponent {
  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when there is no current component; it takes the default template name
   * "PrintAttachmentIcon".
   */
  public PrintAttachmentIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintAttachmentIcon", templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent() {
    super(null, null, "PrintAttachmentIcon");
  }

  /**
   * Reads the issue from the current component's parameters, not from $rootMap. An issue without
   * attachments leaves no line or indentation in the output.
   */
  protected void renderTemplate(Map<String, Object> $rootMap, TBuilderContext builderContext) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"font-icon icon-paper-clip2\"></span>");
      builderContext.appendNewLine();
    }
  }
}
