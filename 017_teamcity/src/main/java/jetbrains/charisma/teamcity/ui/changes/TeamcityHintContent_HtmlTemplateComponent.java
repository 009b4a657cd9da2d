/*
 * Builds the HTML hint that explains why a TeamCity change was not matched to a user. onEnter
 * first computes profileUrl. renderTemplate then writes the shared VcsHintCommon child and either
 * a legacy-change notice or the VcsHintCommandNoUser child followed by one message chosen by the
 * change's noUserReason. doBuildComponentTree builds the same child components without writing
 * text, so the two paths must keep the same children under the same conditions. Every step reads
 * the "change" template parameter, which must be a CommonChangeDTO.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.integration.vcs.ui.VcsHintCommandNoUser_HtmlTemplateComponent;
import jetbrains.youtrack.integration.vcs.ui.VcsHintCommon_HtmlTemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TeamcityHintContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Link target for the user's own profile page. It is filled in onEnter and read only by the two
   * link callbacks that point at the YouTrack profile, so rendering relies on onEnter having run
   * first.
   */
  private String profileUrl;
  public TeamcityHintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public TeamcityHintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public TeamcityHintContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public TeamcityHintContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without a parent or a given name, the component falls back to the template name
   * "TeamcityHintContent"; the no-argument constructor below does the same with no parameters.
   */
  public TeamcityHintContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityHintContent", templateParameters);
  }
  public TeamcityHintContent_HtmlTemplateComponent() {
    super(null, null, "TeamcityHintContent");
  }
  @Override
  protected void onEnter() {
    // During request processing the request's root URI is used. Otherwise the baseUrl attribute of
    // the "notificationsConfig" bean is read, and a '/' is appended explicitly so the suffix below
    // joins correctly: a baseUrl of B gives B/ and then B/user.
    profileUrl = BaseApplication.isInsideRequestProcessing() ?  UrlUtil.getRootURI()  :  (String)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("notificationsConfig")), "baseUrl", String.class, null) + '/';
    // The suffix is appended after either branch, so both cases end in "user".
    profileUrl += "user";
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // renderTemplate writes output, while doBuildComponentTree only registers children. Any child
    // added to renderContent needs a matching step in buildChildTree.
    renderContent(rootMap, builderContext);
  }
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    buildChildTree(rootMap, builderContext);
  }
  /**
   * Null-safe equality: two nulls match, and null against a non-null value does not. The six
   * helpers below are identical, and each serves one branch that compares noUserReason with a
   * NoUserReasonImpl value.
   */
  private static boolean matchesLegacyChange(Object a, Object b) {
    return (a != null ?  a.equals(b) :  a == b);
  }
  private static boolean matchesNoUserInfoProvided(Object a, Object b) {
    return (a != null ?  a.equals(b) :  a == b);
  }
  private static boolean matchesNoUser(Object a, Object b) {
    return (a != null ?  a.equals(b) :  a == b);
  }
  private static boolean matchesNoEmailForUser(Object a, Object b) {
    return (a != null ?  a.equals(b) :  a == b);
  }
  private static boolean matchesNoUserInYouTrackByEmail(Object a, Object b) {
    return (a != null ?  a.equals(b) :  a == b);
  }
  private static boolean matchesLegacyChangeInBuild(Object a, Object b) {
    return (a != null ?  a.equals(b) :  a == b);
  }
  private void renderContent(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    TemplateComponent currentComponent;
    childTemplateParameters = newParamsMap();
    // The component's own "change" parameter is passed to the child unchanged. Later branches
    // dereference its noUserReason field, so it must be a non-null CommonChangeDTO.
    childTemplateParameters.put("change", (CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
    currentComponent = builderContext.getCurrentTemplateComponent();
    Object oldChildTemplateComponent;
    if (currentComponent != null) {
      String childTemplateName = "VcsHintCommon";
      // A child left from the previous build under the same name is reused and only given fresh
      // parameters. Otherwise a new child is created with this component as its parent.
      oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (oldChildTemplateComponent == null) {
        oldChildTemplateComponent = new VcsHintCommon_HtmlTemplateComponent(currentComponent, childTemplateName, childTemplateParameters);
      } else
      {
        ((TemplateComponent)oldChildTemplateComponent).setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is nothing to attach to, so a standalone child is created
      // with no controller, parent or name.
      oldChildTemplateComponent = new VcsHintCommon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    ((TemplateComponent)oldChildTemplateComponent).setRefName("VcsHintCommon");
    currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      // The child is registered under its template name, which lets the next build find it again
      // through getOldChildTemplateComponent.
      currentComponent.addChildTemplateComponent(((TemplateComponent)oldChildTemplateComponent).getTemplateName(), (TemplateComponent)oldChildTemplateComponent);
    }
    // The common hint is rendered before any reason-specific text, so it always comes first in the
    // output.
    TemplateComponent.buildTemplateComponent(((TemplateComponent)oldChildTemplateComponent), builderContext);
    // A legacy change gets only a localized notice. The VcsHintCommandNoUser child and the reason
    // messages are skipped entirely.
    if (matchesLegacyChange(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.LEGACY_CHANGE.get())) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.This_is_a_legacy_change", builderContext);
    } else {
      childTemplateParameters = newParamsMap();
      childTemplateParameters.put("change", (CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
      currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        String childTemplateName = "VcsHintCommandNoUser";
        oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldChildTemplateComponent == null) {
          oldChildTemplateComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(currentComponent, childTemplateName, childTemplateParameters);
        } else
        {
          ((TemplateComponent)oldChildTemplateComponent).setTemplateParameters(childTemplateParameters);
        }
      } else {
        oldChildTemplateComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      ((TemplateComponent)oldChildTemplateComponent).setRefName("VcsHintCommandNoUser");
      currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(((TemplateComponent)oldChildTemplateComponent).getTemplateName(), (TemplateComponent)oldChildTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(((TemplateComponent)oldChildTemplateComponent), builderContext);
      // At most one branch of this else-if chain runs. A noUserReason that matches none of the
      // branches writes no reason text, but the command child above and the trailing empty line
      // below are still output.
      if (matchesNoUserInfoProvided(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.TEAMCITY_NO_USER_INFO_PROVIDED.get())) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.No_user_information_was_provided_by_TeamCity_The_most_probable_reason_is_that_the_author_hasn_t_specified_a_VCS_user_name_in_their_TeamCity_profile", builderContext);
        // A line break separates the explanation from the link sentence that follows.
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.You_can_configure_your_TeamCity_user_profile_{here}2", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a href=\"");
            // The href is the url of the server linked to the first entry in the change's
            // processors, plus "/profile.html": a url S gives S/profile.html. The whole string is
            // HTML-escaped, and the link relies on processors having a first element that has a
            // server.
            builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(QueryOperations.getFirst(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).processors), "server"), "url", String.class, null) + "/profile.html"));
            builderContext.append("\">");
            // The link text is a separately localized word and is escaped before it is inserted
            // into the {here} slot of the message.
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here")));
            builderContext.append("</a>");
          }
        });
      } else if (matchesNoUser(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.TEAMCITY_NO_USER.get())) {
        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.No_user_with_name_{0}_found_in_TeamCity_Please_contact_your_TeamCity_server_administarator", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The change's userName is HTML-escaped and wrapped in a bold span, and it fills the
            // {0} placeholder of the message.
            builderContext.append(HtmlStringUtil.html(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).userName));
            builderContext.append("</span>");
          }
        });
        // Unlike the neighbouring branches, this one writes a single line with no <br/>.
        builderContext.appendNewLine();
      } else if (matchesNoEmailForUser(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.TEAMCITY_NO_EMAIL_FOR_THAT_USER.get())) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.When_integrating_TeamCity_and_YouTrack_the_users_are_matched_by_their_email_addresses", builderContext);
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.You_can_configure_your_TeamCity_user_profile_{here}1", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a href=\"");
            // Builds the same TeamCity profile link as the no-user-info branch, from the first
            // processor's server url.
            builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(QueryOperations.getFirst(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).processors), "server"), "url", String.class, null) + "/profile.html"));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here")));
            builderContext.append("</a>");
          }
        });
      } else if (matchesNoUserInYouTrackByEmail(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL.get())) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.When_integrating_TeamCity_and_YouTrack_the_users_are_matched_by_their_email_addresses1", builderContext);
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_author_of_this_commit_has_not_been_identified_because_they_haven_t_specified_their_email_address_in_their_YouTrack_profile_You_can_configure_your_YouTrack_user_profile_{here}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a href=\"");
            // This link points at the YouTrack profile rather than TeamCity, so it uses profileUrl
            // from onEnter instead of a processor's server.
            builderContext.append(HtmlStringUtil.html(profileUrl));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here")));
            builderContext.append("</a>");
          }
        });
      } else if (EntityOperations.equals(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL.get())) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.When_integrating_TeamCity_and_YouTrack_the_users_are_matched_by_their_email_addresses2", builderContext);
        // The last two branches compare with EntityOperations.equals rather than a local helper.
        // Each still shows an explanation, a break, and then the link sentence that uses
        // profileUrl.
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.There_re_two_or_more_different_YouTrack_users_that_have_the_same_email_address_as_commit_s_author_has_in_TeamCity_You_can_configure_your_YouTrack_user_profile_{here}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a href=\"");
            builderContext.append(HtmlStringUtil.html(profileUrl));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here")));
            builderContext.append("</a>");
          }
        });
      } else if (EntityOperations.equals(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.TEAMCITY_ERROR_RETRIEVING_USER.get())) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.There_was_an_error_retrieving_information_about_change_s_author_from_TeamCity", builderContext);
        // The error branch has no link: it writes two localized sentences, each followed by a
        // <br/>.
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_most_probable_reason_is_that_TeamCity_user_that_integration_runs_on_behalf_of_does_not_have_required_permissions", builderContext);
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
      // An empty indented line closes every non-legacy hint, whichever reason branch ran.
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
  }
  /**
   * Mirrors renderContent's child structure: VcsHintCommon always, then VcsHintCommandNoUser only
   * when the change is not legacy. It calls buildComponentTree instead of buildTemplateComponent,
   * writes no text and sets no ref names.
   */
  private void buildChildTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    TemplateComponent currentComponent;
    Object oldChildTemplateComponent;
    childTemplateParameters = newParamsMap();
    childTemplateParameters.put("change", (CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
    currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      String childTemplateName = "VcsHintCommon";
      oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (oldChildTemplateComponent != null) {
        ((TemplateComponent)oldChildTemplateComponent).setTemplateParameters(childTemplateParameters);
      } else {
        oldChildTemplateComponent = new VcsHintCommon_HtmlTemplateComponent(currentComponent, childTemplateName, childTemplateParameters);
      }
      // currentComponent is known to be non-null here, so the child is attached inside this branch
      // rather than after a separate check.
      currentComponent.addChildTemplateComponent(((TemplateComponent)oldChildTemplateComponent).getTemplateName(), (TemplateComponent)oldChildTemplateComponent);
    } else {
      // The single-argument constructor gives the detached child its default template name.
      oldChildTemplateComponent = new VcsHintCommon_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(((TemplateComponent)oldChildTemplateComponent), builderContext);
    // The negated legacy test matches renderContent, which adds the command child only in its
    // non-legacy branch.
    if (!matchesLegacyChangeInBuild(((CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.LEGACY_CHANGE.get())) {
      childTemplateParameters = newParamsMap();
      childTemplateParameters.put("change", (CommonChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
      currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        String childTemplateName = "VcsHintCommandNoUser";
        oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldChildTemplateComponent != null) {
          ((TemplateComponent)oldChildTemplateComponent).setTemplateParameters(childTemplateParameters);
        } else {
          oldChildTemplateComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(currentComponent, childTemplateName, childTemplateParameters);
        }
        currentComponent.addChildTemplateComponent(((TemplateComponent)oldChildTemplateComponent).getTemplateName(), (TemplateComponent)oldChildTemplateComponent);
      } else {
        oldChildTemplateComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(childTemplateParameters);
      }
      // The command child's tree is built after the common child's, keeping the same order as
      // rendering.
      TemplateComponent.buildComponentTree(((TemplateComponent)oldChildTemplateComponent), builderContext);
    }
  }
}
