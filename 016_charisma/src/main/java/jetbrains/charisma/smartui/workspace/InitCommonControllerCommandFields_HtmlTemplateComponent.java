package jetbrains.charisma.smartui.workspace;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Sets up the page's "commonController", the script object through which the issue pages (the
 * issue list and the full-screen issue) and their children select issues, open the command dialog
 * for an issue and tell about new issues and drafts. It loads the controller's and the command
 * dialog's script modules and creates the controller first of all, so that the children included
 * after it (the header, the issue items) can call it. No parameters.
 */
public class InitCommonControllerCommandFields_HtmlTemplateComponent extends TemplateComponent {
  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "InitCommonControllerCommandFields", params);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent() {
    super(null, null, "InitCommonControllerCommandFields");
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    LinkUtil.addScriptDependencies(builderContext, ListSequence.<String>fromListAndArray(new ArrayList<String>(), "jetbrains.charisma.smartui.js.CommonController", "jetbrains.youtrack.commands.ui.CommandDialogSupport"));
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("commonController = new charisma.smartui.CommonController();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }
}
