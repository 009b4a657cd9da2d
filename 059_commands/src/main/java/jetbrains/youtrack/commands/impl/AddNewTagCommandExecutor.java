/*
 * Adds to each issue it is executed on a tag named by the command text, after checking that the
 * current user may create tags. The tag entity is looked up once through IssueTagImpl.getTag and
 * cached in newTag, so every later execute call on the same executor links the same entity.
 * getPresentation renders a localized "add new tag" message with the tag name, and
 * getDebugDescription returns the bare name.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.ForbiddenException;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddNewTagCommandExecutor extends BaseCommandExecutor {
  private String tagName;
  /**
   * Null until the first execute call; after that it holds the tag resolved for the current user,
   * so a run over several issues resolves it once.
   */
  private Entity newTag = null;

  public AddNewTagCommandExecutor(String t) {
    super();
    this.tagName = t;
  }

  public void execute(Entity issue) {
    // The current user is fetched from the "currentUser" bean and wrapped as UserImpl so the
    // permission check below can run on it.
    UserImpl currentUser = (UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User");
    // CREATE_WATCH_FOLDER is the permission tested before any tag lookup; without it every issue
    // fails with a localized ForbiddenException.
    if (!(currentUser.hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
      throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddNewTagCommandExecutor.You_have_no_rights_to_create_new_tag"));
    }
    if (EntityOperations.equals(newTag, null)) {
      newTag = IssueTagImpl.getTag(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), tagName, true);
    }
    // A tag that already existed before this command, so isNew is false, may only be added when
    // its name equals the star service's star name. A freshly obtained, still-new tag always
    // passes. The name is read with IssueFolderImpl.getNullName() as its default.
    if (!(EntityOperations.isNew(newTag)) && (!(((StarService) ServiceLocator.getBean("starService")).getStarName().equals(PrimitiveAssociationSemantics.get(newTag, "name", String.class, IssueFolderImpl.getNullName()))))) {
      throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddNewTagCommandExecutor.You_don_t_have_a_permission_to_add_tag_to_all_selected_issues"));
    }
    // Links the two entities through the many-to-many pair: issue's "tags" and the tag's "issues".
    UndirectedAssociationSemantics.createManyToMany(issue, "tags", "issues", newTag);
  }

  public String getDebugDescription() {
    return tagName;
  }

  public String getPresentation() {
    // Builds the presentation text through the localizer template, so the surrounding wording
    // comes from the message key and only the bold span is produced here.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddNewTagCommandExecutor.Add_new_tag_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The tag name is escaped with HtmlStringUtil.html before it goes into the span, so
            // markup in a tag name is shown as text.
            builderContext.append(HtmlStringUtil.html(getDebugDescription()));
            builderContext.append("</span>");
          }
        });
      }
    }, false);
  }
}
