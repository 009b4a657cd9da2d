/*
 * Renders a small avatar image for a user-valued custom field of an issue. Before each render, a
 * handler reads the "userField" and "issue" template parameters, collects the field's values as
 * users, sorts them by visible name and keeps the first in `firstUserValue`. `renderTemplate`
 * reads that field and writes a 16×16 image tag only when a user was found; otherwise it writes
 * nothing.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.ComparableGetterSort;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueUserAvatar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the chosen user, recomputed on every render. It is null when the field holds no user for
   * the issue.
   */
  private Entity firstUserValue;

  public IssueUserAvatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueUserAvatar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueUserAvatar", templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent() {
    super(null, null, "IssueUserAvatar");
  }

  /**
   * Installs the before-render handler that picks the user shown by the avatar.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The field's "prototype" association is read three times: to get the persistent prototype
        // class, to get its type, and as the argument to that type's `getValues` for the issue.
        // Each value is cast to User, and the resulting query is sorted through
        // `ComparableGetterSort` keyed on `getVisibleName`. `getFirst` then takes the first user
        // in that sorted order, so when a field holds several users the choice depends on their
        // visible names rather than on the order the values are stored in.
        IssueUserAvatar_HtmlTemplateComponent.this.firstUserValue = QueryOperations.getFirst(QueryOperations.query(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity) IssueUserAvatar_HtmlTemplateComponent.this.getTemplateParameters().get("userField"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne((Entity) IssueUserAvatar_HtmlTemplateComponent.this.getTemplateParameters().get("userField"), "prototype")).<Entity, Object>getValues((Entity) IssueUserAvatar_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), AssociationSemantics.<Entity>getToOne((Entity) IssueUserAvatar_HtmlTemplateComponent.this.getTemplateParameters().get("userField"), "prototype"))).select(new ISelector<Object, Entity>() {
          public Entity select(Object it) {
            return DnqUtils.<Entity>cast(it, "User");
          }
        }), "User", ComparableGetterSort.create(null, new ComparableGetter() {
          public Comparable select(Entity it) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleName(it);
          }
        }, true)));
      }
    };
  }

  protected void renderTemplate(java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // When no user was found, the whole image tag is skipped and the component writes no markup.
    if (!(EntityOperations.equals(((IssueUserAvatar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUserValue, null))) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The `src` attribute is the user's avatar URL from `UserImpl.getAvatarUrl`, HTML-escaped.
      // Width and height are fixed at 16, and the `fsi-property-avatar` class is added for
      // styling.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueUserAvatar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUserValue, "User")).getAvatarUrl(((IssueUserAvatar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUserValue)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(16));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(16));
      builderContext.append("\"");
      builderContext.append(" class=\"fsi-property-avatar\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
  }
}
