/*
 * Renders the import scripts admin page, open only to users with both admin read and update
 * permissions, as a panel holding a script list child and a script editor child. renderTemplate
 * writes the panel markup around the two children, while doBuildComponentTree builds the same two
 * children without output. Both reuse a child already known under the names "sl" and "se" before
 * creating a new one. The editor receives the script entity named by the entityId template
 * parameter, which initTemplateParameters takes from the action parameters when an action
 * controller is present.
 */
package jetbrains.youtrack.imports.ui;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.textBuilder.TBuilderContext;

public class ImportScripts_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors differ only in which of action controller and parent are given; those without a
   * name use "ImportScripts".
   */
  public ImportScripts_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ImportScripts_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ImportScripts_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ImportScripts_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ImportScripts_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ImportScripts", templateParameters);
  }

  public ImportScripts_RootHtmlTemplateComponent() {
    super(null, null, "ImportScripts");
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Only the page title is supplied to the layout, and its text is fixed.
    MapSequence.fromMap(templateParameters).put("title", "Import scripts");
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Both ADMIN_UPDATE_APP and ADMIN_READ_APP must hold for the current user, and the && skips
    // the read check when update is denied. The current user is fetched from the bean anew for
    // each use.
    return ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) && ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Opens two nested divs, raising the indent once per div, so both children are indented inside
    // the inner div; the closing steps at the end lower it twice.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      // A fresh empty parameter map is used, so the script list receives no parameters from this
      // page.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent listParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (listParent != null) {
        String childTemplateName = "sl";
        // When the context still holds a child named "sl", it is kept and only its parameters are
        // replaced; otherwise a new list component is made under this parent. Without a current
        // component the list is built detached.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ScriptsList_HtmlTemplateComponent(listParent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ScriptsList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      // After the ref name "sl" is set, the child is registered with the current component under
      // its template name.
      childTemplateComponent.setRefName("sl");
      TemplateComponent listParentForAdd = builderContext.getCurrentTemplateComponent();
      if (listParentForAdd != null) {
        listParentForAdd.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {
      Map<String, Object> scriptParameters = TemplateComponent.newParamsMap();
      // An absent or empty entityId gives a null script, so "" yields null. A non-empty id is
      // parsed to a PersistentEntityId and turned into the entity.
      scriptParameters.put("script", isEmpty_q16swd_a0b0a1a1a1a3a5a0a2((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityId")) ? null
      : DnqUtils.fromPersistentId((PersistentEntityId) PersistentEntityId.toEntityId((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityId"))));

      TemplateComponent editorParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent scriptEditor;

      if (editorParent != null) {
        String childTemplateName = "se";
        // The same reuse rule as the list applies under the name "se", so an existing editor
        // object is reused and only gets the new script parameter.
        scriptEditor = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (scriptEditor == null) {
          scriptEditor = new ScriptEditor_HtmlTemplateComponent(editorParent, childTemplateName, scriptParameters);
        } else {
          scriptEditor.setTemplateParameters(scriptParameters);
        }
      } else {
        scriptEditor = new ScriptEditor_HtmlTemplateComponent(null, null, null, scriptParameters);
      }

      scriptEditor.setRefName("se");
      TemplateComponent editorParentForAdd = builderContext.getCurrentTemplateComponent();
      if (editorParentForAdd != null) {
        editorParentForAdd.addChildTemplateComponent(scriptEditor.getTemplateName(), scriptEditor);
      }

      TemplateComponent.buildTemplateComponent(scriptEditor, builderContext);
    }

    // Closes the inner and then the outer div, undoing the two indent increases.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate but writes no markup. Here a reused or new
   * child is added to the parent directly, and a detached child uses the one-argument constructor.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      TemplateComponent listParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (listParent != null) {
        String childTemplateName = "sl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ScriptsList_HtmlTemplateComponent(listParent, childTemplateName, childTemplateParameters);
        }
        listParent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ScriptsList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      Map<String, Object> scriptParameters = TemplateComponent.newParamsMap();
      // Same rule as in renderTemplate: a null or empty entityId yields a null script.
      scriptParameters.put("script", isEmpty_q16swd_a0b0a1a1a1a3((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityId")) ? null
    : DnqUtils.fromPersistentId((PersistentEntityId) PersistentEntityId.toEntityId((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityId"))));
      TemplateComponent editorParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent scriptEditor;

      if (editorParent != null) {
        String childTemplateName = "se";
        scriptEditor = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (scriptEditor != null) {
          scriptEditor.setTemplateParameters(scriptParameters);
        } else {
          scriptEditor = new ScriptEditor_HtmlTemplateComponent(editorParent, childTemplateName, scriptParameters);
        }
        editorParent.addChildTemplateComponent(scriptEditor.getTemplateName(), scriptEditor);
      } else {
        scriptEditor = new ScriptEditor_HtmlTemplateComponent(scriptParameters);
      }
      TemplateComponent.buildComponentTree(scriptEditor, builderContext);
    }

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Only when an action controller is set is entityId read from the action parameters and
    // converted to a String by typeConvertManager. The new map holds only that entry, and without
    // a controller the inherited parameters are used.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("entityId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("entityId"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * True for null or zero length, so "" and null both count as empty, while a whitespace-only
   * string such as " " does not.
   */
  public static boolean isEmpty_q16swd_a0b0a1a1a1a3a5a0a2(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same test as the helper above, used by doBuildComponentTree.
   */
  public static boolean isEmpty_q16swd_a0b0a1a1a1a3(String str) {
    return str == null || str.length() == 0;
  }

}
