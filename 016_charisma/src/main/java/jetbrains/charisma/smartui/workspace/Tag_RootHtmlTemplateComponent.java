/*
 * Backs the Tag page: it resolves the issue tag named by the "id" parameter and nests one "Issues"
 * child component that lists issues for that tag. The "id", "p" and "q" parameters are taken from
 * the action when one exists. onEnter stores the tag in a field that the layout parameters, the
 * rendering and the tree rebuild all read, so it needs to have run first. Rendering and tree
 * rebuilding build the same child parameters; only rendering writes output. Users pass the access
 * check if they may read or create issues.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

public class Tag_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Issue tag found in onEnter; it becomes the Issues child's "issueFolder" and the source of the
   * page title and folder id.
   */
  private Entity tag;
  
  public Tag_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public Tag_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public Tag_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  /**
   * The Tag controller's action calls this with the layout as parent and null parameters.
   */
  public Tag_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * Without an explicit name these constructors use "Tag".
   */
  public Tag_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Tag", templateParameters);
  }
  
  public Tag_RootHtmlTemplateComponent() {
    super(null, null, "Tag");
  }
  
  /**
   * Puts a title, derived from the tag, the current component's "q" value and the application
   * name, and the tag's folder id into the layout's parameter map.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", SpecialFolders.getPageTitle(tag, (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"), ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    MapSequence.fromMap(templateParameters).put("folderId", SpecialFolders.getFqFolderId(tag));
  }
  
  /**
   * True if the current user has READ_ISSUE; CREATE_ISSUE is only consulted when that check fails.
   * The current user is fetched and cast to the persistent "User" class for each check.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()) || ((UserImpl)DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
  }
  
  protected void onEnter() {
    // The local variable shadows the field, so the assignment below needs this.tag to store the
    // result.
    Entity tag = IssueTagImpl.findById((String)getTemplateParameters().get("id"));
    // Narrows the found entity to "IssueTag" before keeping it.
    this.tag = DnqUtils.as(tag, "IssueTag");
  }
  
  /**
   * Renders the Issues child between an indent and a newline, using the same child parameters as
   * doBuildComponentTree.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    // "f" is fixed to false, and "p" and "q" are passed through from the current component.
    childTemplateParameters.put("f", false);
    childTemplateParameters.put("p", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    childTemplateParameters.put("issueFolder", tag);
    childTemplateParameters.put("q", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "Issues";
      // An existing "Issues" child from a previous build is reused with the new parameters; only
      // if there is none is a new one made.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Issues_RootHtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // When there is no current component, the child is created without controller, parent or
      // name.
      childTemplateComponent = new Issues_RootHtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("Issues");
    {
      final TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Attaches the child to the current component, if any, before building its output.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
  }
  
  /**
   * Same child setup as renderTemplate, but it only attaches the child and recurses through
   * buildComponentTree, writing nothing.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("f", false);
    childTemplateParameters.put("p", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    childTemplateParameters.put("issueFolder", tag);
    childTemplateParameters.put("q", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "Issues";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Issues_RootHtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The params-only constructor leaves the child with its default name.
      childTemplateComponent = new Issues_RootHtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, parameters are converted from the action's string values;
    // otherwise the parent class provides them.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("id", ((String)(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<String>fromString((String)action.getActionParameters().get("id"), String.class.getName()))));
      // "p" becomes an Integer through the typeConvertManager bean, and "id" and "q" are converted
      // as strings.
      MapSequence.fromMap(rootMap).put("p", ((Integer)(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Integer>fromString((String)action.getActionParameters().get("p"), Integer.class.getName()))));
      MapSequence.fromMap(rootMap).put("q", ((String)(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<String>fromString((String)action.getActionParameters().get("q"), String.class.getName()))));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
