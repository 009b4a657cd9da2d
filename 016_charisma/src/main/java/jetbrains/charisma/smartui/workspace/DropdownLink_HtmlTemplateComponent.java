package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * An item of the "new issue linked to the selected one" menu of the header: the role the new
 * issue gets (the outward or, with "inward", the inward name of the link type). A click creates
 * the issue through the header's newIssueAsLinkClick with the link type and the direction the
 * item carries. Parameters: "linkPrototype"; "inward".
 */
public class DropdownLink_HtmlTemplateComponent extends TemplateComponent {
  public DropdownLink_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public DropdownLink_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public DropdownLink_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public DropdownLink_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public DropdownLink_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "DropdownLink", params);
  }

  public DropdownLink_HtmlTemplateComponent() {
    super(null, null, "DropdownLink");
  }
  protected void onEnter() {
    if (getTemplateParameters().get("inward") == null) {
      getTemplateParameters().put("inward", false);
    }
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity prototype = (Entity) getTemplateParameters().get("linkPrototype");
    boolean inward = (Boolean) getTemplateParameters().get("inward");
    String role = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).getCapitalizedRoleName(!inward, prototype);
    builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__link\" data-link-prototype=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(prototype)));
    builderContext.append("\" data-inward=\"");
    builderContext.append(Boolean.toString(inward));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(role));
    builderContext.append("</div>");
  }
}
