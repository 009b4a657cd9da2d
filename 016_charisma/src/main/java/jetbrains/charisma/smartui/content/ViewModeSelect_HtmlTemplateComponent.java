/*
 * Writes three detail level links and a hierarchy checkbox in one span. The links come from a
 * fixed array of level constants. Each link's label key is taken from LEVEL_NAMES at the same
 * index. The selected link and the checkbox state are read from the request holder's search
 * request and hierarchy mode, so this component keeps no state of its own.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The choice of how much of each issue a list shows: the summary, the summary with the fields, or
 * also the description. Each is a "detailLevelLink" whose argument is the detail level; the
 * component that holds this one handles the click. The level of the user's search request is
 * marked. The "showHierarchy" box shows whether subtasks are listed under their parent issues; the
 * holder handles its click too.
 */
public class ViewModeSelect_HtmlTemplateComponent extends TemplateComponent {
  public ViewModeSelect_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public ViewModeSelect_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public ViewModeSelect_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public ViewModeSelect_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public ViewModeSelect_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ViewModeSelect", params);
  }

  public ViewModeSelect_HtmlTemplateComponent() {
    super(null, null, "ViewModeSelect");
  }

  /**
   * Index-aligned with the levels array in renderTemplate: SUMMARY, PROPERTIES, DESCRIPTION.
   * Reorder both together, or the labels no longer match their links.
   */
  private static final String[] LEVEL_NAMES = {"ViewModeSelect.Summary", "ViewModeSelect.Fields", "ViewModeSelect.Description"};

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    TypeConvertManager convert = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    // Read from the request-scoped holder on each render. It is compared below with
    // EntityOperations.equals.
    Entity current = IssueRequestDataHolder.get().getSearchRequest().getDetailLevel();
    EnumConst[] levels = {DetailLevelImpl.SUMMARY, DetailLevelImpl.PROPERTIES, DetailLevelImpl.DESCRIPTION};
    builderContext.appendIndent();
    builderContext.append("<span class=\"view-mode-select\">");
    for (int i = 0; i < levels.length; i++) {
      Entity level = levels[i].get();
      builderContext.append("<a cn=\"");
      // cn holds the reference path of "detailLevelLink". p0 holds the level converted by
      // typeConvertManager and HTML-escaped, which is the argument the click carries.
      builderContext.append(getRefPath("detailLevelLink"));
      builderContext.append("\" p0=\"");
      builderContext.append(HtmlStringUtil.html(convert.toString(level)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Passing the level with the link name gives each of the three links its own id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("detailLevelLink"), level})));
      builderContext.append("\" class=\"view-mode-select__item");
      // Only the level equal to the request's level is marked. If no level is equal, none is
      // marked.
      if (EntityOperations.equals(level, current)) {
        builderContext.append(" view-mode-select__item_selected");
      }
      builderContext.append("\" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg(LEVEL_NAMES[i], new Object[0])));
      builderContext.append("</a>");
    }
    builderContext.append("<label class=\"view-mode-select__hierarchy\"><input type=\"checkbox\"");
    WidgetMarkup.attributes(builderContext, "showHierarchy");
    // The box is checked only when the holder is in hierarchy mode.
    if (IssueRequestDataHolder.get().isHierarchyMode()) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("ViewModeSelect.Show_subtasks_under_their_parent_issues", new Object[0])));
    builderContext.append("</label>");
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
