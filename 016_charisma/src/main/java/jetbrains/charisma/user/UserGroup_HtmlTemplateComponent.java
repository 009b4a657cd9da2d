/*
 * Renders a 16x16 icon, with a localized "member of" tooltip and an optional name, for the user
 * group that UserGroupImpl picks as most related to the given issue and user. onEnter fills in
 * missing flag parameters and resolves the group into targetGroup. renderTemplate then reads that
 * field and the flags, so it relies on onEnter having run first.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserGroup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Group resolved in onEnter. When it is null, renderTemplate writes nothing.
   */
  private Entity targetGroup;

  public UserGroup_HtmlTemplateComponent(TemplateComponent parent, String name, Map<String, Object> parameters) {
    super(null, parent, name, parameters);
  }

  public UserGroup_HtmlTemplateComponent(TemplateComponent parent, String name) {
    super(null, parent, name);
  }

  public UserGroup_HtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> parameters) {
    super(actionController, null, name, parameters);
  }

  public UserGroup_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parent, String name, Map<String, Object> parameters) {
    super(actionController, parent, name, parameters);
  }

  /**
   * Standalone constructors use "UserGroup" as the component name and have no parent or action
   * controller.
   */
  public UserGroup_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "UserGroup", parameters);
  }

  public UserGroup_HtmlTemplateComponent() {
    super(null, null, "UserGroup");
  }

  protected void onEnter() {
    // Missing flags default to false so that the Boolean unboxing casts in renderTemplate do not
    // hit null. The key "doNotGaryscale" is used as spelled, and callers must match it.
    if (getTemplateParameters().get("hideName") == null) {
      getTemplateParameters().put("hideName", false);
    }
    if (getTemplateParameters().get("doNotGaryscale") == null) {
      getTemplateParameters().put("doNotGaryscale", false);
    }
    // The "issue" and "user" parameters are cast to Entity, so any other type fails here with a
    // ClassCastException.
    this.targetGroup = UserGroupImpl.getMostRelatedGroup((Entity) this.getTemplateParameters().get("issue"), (Entity) this.getTemplateParameters().get("user"));
  }

  protected void renderTemplate(Map<String, Object> params, TBuilderContext context) {
    // A null group produces empty output, with no image and no name.
    if (!EntityOperations.equals(targetGroup, null)) {
      context.appendIndent();
      context.append("<img src=\"");
      context.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(targetGroup, "icon"), null, null, true)));
      context.append("\"");
      context.append(" title=\"");
      // The group name goes into the localized message, with the all-users group name in the
      // current locale passed as the default value for "name".
      context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Member_of_{0}_group", context, PrimitiveAssociationSemantics.get(targetGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))));
      context.append("\"");
      context.append(" width=\"");
      context.append(HtmlStringUtil.html(Integer.valueOf(16)));
      context.append("\"");
      context.append(" height=\"");
      context.append(HtmlStringUtil.html(Integer.valueOf(16)));
      context.append("\"");
      context.append(" alt=\"");
      context.append(HtmlStringUtil.html(""));
      context.append("\"");
      context.append(" class=\"userGroupIco ");
      // Flags are read from the context's current component rather than from params. The
      // "grayscale" class is added unless doNotGaryscale is true.
      if (!(Boolean) context.getCurrentTemplateComponent().getTemplateParameters().get("doNotGaryscale")) {
        context.append("grayscale");
      }
      context.append("\"");
      context.append("/>");
      context.appendNewLine();
      // The name text uses the same default as the title, and is shown unless hideName is true.
      if (!(Boolean) context.getCurrentTemplateComponent().getTemplateParameters().get("hideName")) {
        context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(targetGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
      }
    }
  }
}
