/*
 * Renders the header's folder menu. It writes a label with the name of the folder passed as
 * "folder", followed by a list. The list starts with a link to every issue and then has one link
 * for each folder that SpecialFolders.getIssueFolders gives for the current user. The entry equal
 * to the current folder is marked as selected. Each render reads the parameter and the current
 * user again, and the component keeps no state of its own between renders.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The folder menu of the header: the folder the user is in (or "Everything") and the user's
 * folders (pinned projects, tags and saved searches, then the other projects), each a link to its
 * issues. Parameter: "folder".
 */
public class UserWatchFolders_HtmlTemplateComponent extends TemplateComponent {
  public UserWatchFolders_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public UserWatchFolders_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "UserWatchFolders", params);
  }

  public UserWatchFolders_HtmlTemplateComponent() {
    super(null, null, "UserWatchFolders");
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The id comes from the "id" parameter, with the labeled name "userWatchFolders" as the
    // alternative. The div below gets its id from the same pair through checkId, so a refresh of
    // this component finds the element it wrote.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("userWatchFolders")});
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    // May be null when no folder is open. In that case no list entry compares equal to it, so no
    // entry is marked as selected.
    Entity current = (Entity) getTemplateParameters().get("folder");
    // Used twice: as the alternative text when displaying the current folder, and as the caption
    // of the first link. List entries pass an empty string as their alternative text instead.
    String everything = localizer.localizedMsg("UserWatchFolders.Everything", new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<div class=\"header-folders\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("userWatchFolders")})));
    builderContext.append("\">");
    builderContext.append("<span class=\"header-folders__current\">");
    // Every dynamic text and URL goes through HtmlStringUtil.html before it is written. Folder
    // names and URLs come from stored data, so they are escaped and not inserted raw into the
    // markup.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(current, everything)));
    builderContext.append("</span><ul class=\"header-folders__list\">");
    builderContext.append("<li><a href=\"");
    // This link is built from a null folder and a null second argument. It is written before the
    // loop, so it is always the first entry of the list.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl((Entity) null, null)));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(everything));
    builderContext.append("</a></li>");
    // The current user is looked up on each render. The entries appear in the order that
    // getIssueFolders returns them.
    for (Entity folder : SpecialFolders.getIssueFolders(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      builderContext.append("<li");
      // Entities are compared with EntityOperations.equals rather than ==.
      if (EntityOperations.equals(folder, current)) {
        builderContext.append(" class=\"header-folders__item_selected\"");
      }
      builderContext.append("><a href=\"");
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(folder, null)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(folder, "")));
      builderContext.append("</a></li>");
    }
    builderContext.append("</ul></div>");
    builderContext.appendNewLine();
  }
}
