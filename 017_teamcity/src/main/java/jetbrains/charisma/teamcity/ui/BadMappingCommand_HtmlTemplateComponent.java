/*
 * Renders an HTML notification saying a command from a TeamCity project mapping could not be
 * applied to an issue. Callers set the issue, mapping, command and branch flag through the fluent
 * append$ methods or the static set$ accessors, and renderTemplate then reads them. The output is
 * a paragraph with two links to the issue and a sentence naming the command, the mapping's
 * projects and build, and the branch type. After it comes a line pointing to the admin settings
 * page. All text comes from the "localizer" bean, and values are passed through
 * HtmlStringUtil.html before being appended.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadMappingCommand_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The issue that the command failed on. Its project, id, reporter, summary and resolved state
   * are all read during rendering.
   */
  private Entity issue;
  /**
   * Supplies the YouTrack project name and the TeamCity project and build type names shown in the
   * message.
   */
  private Entity mapping;
  private boolean isForJabber;
  private String command;
  /**
   * Chooses which localized branch label branchType returns.
   */
  private boolean defaultBranch;

  public BadMappingCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadMappingCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadMappingCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadMappingCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "BadMappingCommand" and have no parent or action
   * controller.
   */
  public BadMappingCommand_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadMappingCommand", templateParameters);
  }

  public BadMappingCommand_HtmlTemplateComponent() {
    super(null, null, "BadMappingCommand");
  }

  /**
   * Each append$ setter returns this, so the inputs can be set in one chain before rendering.
   */
  public BadMappingCommand_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }
  public BadMappingCommand_HtmlTemplateComponent append$Mapping(Entity mapping) {
    this.mapping = mapping;
    return this;
  }
  public BadMappingCommand_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
    this.isForJabber = isForJabber;
    return this;
  }
  public BadMappingCommand_HtmlTemplateComponent append$Command(String command) {
    this.command = command;
    return this;
  }
  public BadMappingCommand_HtmlTemplateComponent append$DefaultBranch(boolean defaultBranch) {
    this.defaultBranch = defaultBranch;
    return this;
  }
  /**
   * Writes the output in order: a paragraph with the failure sentence and issue links, then the
   * command-and-mapping sentence, then the closing tag, the leader notice with the settings link,
   * and a final empty line. Indentation is raised inside the paragraph and lowered before "</p>",
   * so the two calls must stay paired.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // The callback passed as argument {0} is run by the localizer to append the two issue links
    // where the placeholder sits in the translated sentence.
    builderContext.increaseIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.TeamCity_integration_Failed_to_apply_a_command_to_issue_{0}", builderContext, new Object[]{
      new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" title=\"");
          // A project with no name shows IssueFolderImpl.getNullName() in the tooltip.
          builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue), "name", String.class, IssueFolderImpl.getNullName()))));
          builderContext.append("\"");
          builderContext.append(" style=\"");
          // Resolved issues get grey, struck-through styling appended after the base style, so the
          // later declarations override the earlier colour and decoration.
          builderContext.append("margin-left:5px;font-size:15px;color:#105CB6;text-decoration:none;" + ((((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) ?
            "color: #676E75 ; text-decoration: line-through;" :
            ""
          )));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The link target is built from the project's short name and the issue itself; the
          // second link at the summary reuses the same URL.
          builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getInternalUrl(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null)), issue)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" title=\"");
          // The tooltip names the reporter through UserImpl.getVisibleName, inside the localized
          // "Issue created by" text.
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BadMappingCommand.Issue_created_by_{0}", new Object[]{((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(issue, "reporter"))})));
          builderContext.append("\"");
          builderContext.append(" style=\"");
          builderContext.append("font-size:15px;color:#105CB6;text-decoration:none;margin-left:5px;line-height:18px");
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getInternalUrl(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null)), issue)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
    });
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.The_command_{0}_was_configured_in_project_mapping_YouTrack_project_name_{1}_TeamCity_project_name_{2}_TeamCity_build_name_{3}_for_{4}", builderContext, new Object[]{HtmlStringUtil.html(command), HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(mapping, "project"), "name", String.class, IssueFolderImpl.getNullName()))), HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(mapping, "teamcityProjectName", String.class, null))), HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(mapping, "teamcityBuildTypeName", String.class, null))), HtmlStringUtil.html(((BadMappingCommand_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).branchType())});
    // The paragraph closes only after the command sentence, so both failure messages share one
    // paragraph and the leader notice falls outside it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.You_received_this_notification_because_you_are_a_leader_of_the_mentioned_project_You_can_configure_the_mapping_{0}", builderContext, new Object[]{
      new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a href=\"");
          // The settings link is the notificationsConfig bean's baseUrl followed by
          // "/admin/teamcityIntegrationSettings". Its visible text is the localized "here"
          // message.
          builderContext.append(HtmlStringUtil.html((((String)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null)) + "/admin/teamcityIntegrationSettings")));
          builderContext.append("\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.here", builderContext, new Object[]{});
          builderContext.append("</a>");
        }
      }
    });
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
  /**
   * Supplies argument {4} of the command sentence: the localized default-branch label when
   * defaultBranch is true, otherwise the feature-branch label. It is reached by casting
   * builderContext's current template component back to this class.
   */
  private String branchType() {
    return (defaultBranch ?
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BadMappingCommand.default_branch", new Object[]{}) :
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BadMappingCommand.feature_branch", new Object[]{})
    );
  }
  /**
   * The static get$/set$ pairs let code without a typed reference read or write fields. A null
   * instance is ignored, and the methods return null, or false for boolean fields, instead of
   * throwing.
   */
  public static Entity get$Issue(BadMappingCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }
  public static Entity set$Issue(BadMappingCommand_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }
  public static Entity get$Mapping(BadMappingCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.mapping;
    }
    return null;
  }
  public static Entity set$Mapping(BadMappingCommand_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.mapping = value;
      return value;
    }
    return null;
  }
  public static boolean get$IsForJabber(BadMappingCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.isForJabber;
    }
    return false;
  }
  public static boolean set$IsForJabber(BadMappingCommand_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.isForJabber = value;
      return value;
    }
    return false;
  }
  public static String get$Command(BadMappingCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.command;
    }
    return null;
  }
  public static String set$Command(BadMappingCommand_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.command = value;
      return value;
    }
    return null;
  }
  public static boolean get$DefaultBranch(BadMappingCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.defaultBranch;
    }
    return false;
  }
  public static boolean set$DefaultBranch(BadMappingCommand_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.defaultBranch = value;
      return value;
    }
    return false;
  }
}
