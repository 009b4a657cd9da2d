/*
 * Lists every data migration offered by the plugged refactoring container as an HTML table row
 * with its name, its state ("applied" or "not applied", read from the application metadata) and an
 * Apply link. Clicking a link sends the migration's name back as parameter 0 to the "apply" click
 * handler. The handler checks the same permission as page access, finds the name in a newly built
 * list and applies the first match to the application metadata entity. It then queues an info
 * message and a page refresh, so the table shows the new state. Rendering and the handler each
 * rebuild the list from the container, and the class keeps no copy between requests.
 */
package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The page an administrator runs single data migrations from: the migrations of the
 * "pluggedRefactoringContainer", whether each was applied, and a button that applies one now.
 * Only users who may update the application settings see it.
 */
public class SecretRefactoringPage_RootHtmlTemplateComponent extends TemplateComponent {
  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  /**
   * Root use of the page, under the fixed reference name "SecretRefactoringPage", with no
   * controller and no parent.
   */
  public SecretRefactoringPage_RootHtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SecretRefactoringPage", params);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent() {
    super(null, null, "SecretRefactoringPage");
  }
  /**
   * Looked up in the service locator on each call rather than held in a field.
   */
  private static Entity applicationMetaData() {
    return (Entity) ServiceLocator.getBean("applicationMetaData");
  }

  /**
   * Flattens the migrations of each list in the container, keeping container order and then list
   * order. Duplicate names stay in the result, so the click handler only ever reaches the first
   * migration with a given name.
   */
  private static List<Refactoring> refactorings() {
    List<Refactoring> result = new ArrayList<Refactoring>();
    PluggedRefactoringContainer container = (PluggedRefactoringContainer) ServiceLocator.getBean("pluggedRefactoringContainer");
    for (AbstractRefactoringList list : container.getRefactoringLists()) {
      result.addAll(list.getRefactorings());
    }
    return result;
  }

  /**
   * A missing user gives false before any cast. Otherwise access needs the permission to update
   * the application settings.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    return user != null && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_UPDATE_APP, user);
  }

  /**
   * The layout reads "title" from these parameters.
   */
  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    layoutParameters.put("title", "Data migrations");
  }

  protected void initEventHandlers() {
    // Bound to the click event of the "apply" widget. This is the event the rendered anchors point
    // at through cn = getRefPath("apply").
    addEventHandler(new TemplateEventHandler(getWidget("apply").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The click arrives as its own request, so access is checked again here. The null context
        // is passed because the check does not read it.
        if (!doHasAccess(null)) {
          return;
        }
        // Parameter 0 is the value the anchor carried in its p0 attribute, that is, the
        // migration's name.
        String name = (String) HtmlComponentUtil.getParameter(0, String.class);
        for (Refactoring refactoring : refactorings()) {
          // A migration with a null name never matches, so the Apply link on such a row does
          // nothing.
          if (refactoring.getName() != null && refactoring.getName().equals(name)) {
            refactoring.apply(applicationMetaData());
            // The message is queued before the refresh, so both go back in the same command
            // response.
            Widget.addCommandResponseSafe(SecretRefactoringPage_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(SecretRefactoringPage_RootHtmlTemplateComponent.this, "Applied " + name));
            Widget.addCommandResponseSafe(SecretRefactoringPage_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(SecretRefactoringPage_RootHtmlTemplateComponent.this));
            // Stops after the first match. An unknown name falls out of the loop without applying
            // anything or sending a response.
            return;
          }
        }
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // Read once per render and shared by the applied check of every row.
    Entity amd = applicationMetaData();
    ApplicationMetaDataImpl amdImpl = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(amd, "ApplicationMetaData");
    builderContext.appendIndent();
    builderContext.append("<h1>Data migrations</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table class=\"refactorings\">");
    builderContext.appendNewLine();
    // Paired with decreaseIndent after the loop, so the rows nest one level inside the table.
    builderContext.increaseIndent();
    for (Refactoring refactoring : refactorings()) {
      String name = refactoring.getName();
      builderContext.appendIndent();
      builderContext.append("<tr><td>");
      // The name is escaped, so markup in a name shows as text.
      builderContext.append(HtmlStringUtil.html(name));
      builderContext.append("</td><td>");
      // A null name shows "not applied" without asking the metadata.
      builderContext.append(name != null && amdImpl.refactoringApplied(name, amd) ? "applied" : "not applied");
      builderContext.append("</td><td><a cn=\"");
      builderContext.append(getRefPath("apply"));
      builderContext.append("\" p0=\"");
      // Escaped here for the attribute. The handler receives the name again as parameter 0.
      builderContext.append(HtmlStringUtil.html(name));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" href=\"javascript:void(0)\">Apply</a></td></tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
}
