/*
 * Renders an HTML block that tells whether a watching user will get notifications about an issue,
 * and through which tag watch rules. The before-render handler fills two fields from the "user"
 * and "issue" template parameters. It asks getEmailReason and getJabberReason why each channel is
 * blocked, and getMask which tag rule types the user's watch rules cover. From these it picks
 * either a prepared explanation or null. renderTemplate reads both fields, so the handler has to
 * run before it. renderTemplate then writes either the list of rule types in the mask or the
 * prepared explanation.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.watchFolder.RuleType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatcherDetails_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Bitwise OR of the masks of this user's watch rules on the issue's tags, cut down to tag rule
   * bits; set by the handler and read by renderTemplate.
   */
  private int mask;
  /**
   * HTML fragment explaining why no notifications arrive, or null when renderTemplate should list
   * the watched rule types instead.
   */
  private String disableNotificationsReason;

  public WatcherDetails_HtmlTemplateComponent(TemplateComponent parent, String methodName, Map<String, Object> params) {
    super(null, parent, methodName, params);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateComponent parent, String methodName) {
    super(null, parent, methodName);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateActionController controller, String methodName, Map<String, Object> params) {
    super(controller, null, methodName, params);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String methodName, Map<String, Object> params) {
    super(controller, parent, methodName, params);
  }

  public WatcherDetails_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "WatcherDetails", params);
  }

  public WatcherDetails_HtmlTemplateComponent() {
    super(null, null, "WatcherDetails");
  }

  /**
   * Branch choice, for example: the email reason is set, the Jabber reason is null and the mask is
   * 5, so the reason stays null and the rule list is shown. With both reasons set, the mask is
   * ignored.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext context) {
        final String emailReason = WatcherDetails_HtmlTemplateComponent.this.getEmailReason();
        final String jabberReason = WatcherDetails_HtmlTemplateComponent.this.getJabberReason();
        WatcherDetails_HtmlTemplateComponent.this.mask = WatcherDetails_HtmlTemplateComponent.this.getMask();
        // Only when both channels are blocked; if either one works, the user may still be
        // notified.
        if (emailReason != null && jabberReason != null) {
          WatcherDetails_HtmlTemplateComponent.this.disableNotificationsReason = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext context) {
              context.appendIndent();
              context.append("<span class=\"bold\">");
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatcherDetails_TemplateController.User_won_t_get_notifications_because", context, new Object[0]);
              context.append("</span><ul");
              context.append("><li");
              context.append(">");
              // The localized reasons go through HTML escaping because they are written directly
              // into markup.
              context.append(HtmlStringUtil.html(emailReason));
              context.append("</li><li");
              context.append(">");
              context.append(HtmlStringUtil.html(jabberReason));
              context.append("</li></ul>");
              context.appendNewLine();
            }
          }, false);
        } else if (WatcherDetails_HtmlTemplateComponent.this.mask == 0) {
          WatcherDetails_HtmlTemplateComponent.this.disableNotificationsReason = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext context) {
              context.appendIndent();
              context.append("<span class=\"bold\">");
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatcherDetails_TemplateController.This_user_switched_off_notifications_on_his_starred_issues", context, new Object[0]);
              context.append("</span>");
              context.appendNewLine();
            }
          }, false);
        } else {
          // Clears a value left on this instance by an earlier run of the handler, so a stale
          // explanation is not rendered.
          WatcherDetails_HtmlTemplateComponent.this.disableNotificationsReason = null;
        }
      }
    };
  }

  /**
   * Defaults the flag to false so the Boolean cast and unboxing in renderTemplate never meet a
   * null.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("showInitiallIssue") == null) {
      this.getTemplateParameters().put("showInitiallIssue", false);
    }
  }

  protected void renderTemplate(Map<String, Object> __params__, final TBuilderContext context) {
    // The same id is used as the refresh element id and as the div's id attribute. tryRenderHidden
    // may write its own output and end rendering here.
    String parameterId = ParameterUtil.getParameterString("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("watcherDetails")});
    this.setRefreshElementId(parameterId);
    if (this.tryRenderHidden(__params__, context, parameterId)) {
      return;
    }
    context.appendIndent();
    context.append("<div");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("watcherDetails"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("watcherDetails")})));
    context.append("\"");
    context.append(" class=\"align-left\"");
    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    if ((Boolean)context.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue")) {
      context.appendIndent();
      context.append("<div class=\"underline-text\">");
      context.appendNewLine();
      context.increaseIndent();
      context.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatcherDetails.This_user_inititally_watched_issue_{0}", context, new Object[0]);
      context.appendNewLine();
      context.appendIndent();
      // Wraps the "issue" entity in its persistent class to read its display id. The id is written
      // after the localized message.
      IssueImpl issueImpl = (IssueImpl)DnqUtils.getPersistentClassInstance((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue");
      context.append(HtmlStringUtil.html(issueImpl.getId((Entity)context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      context.appendNewLine();
      context.decreaseIndent();
      context.appendIndent();
      context.append("</div>");
      context.appendNewLine();
    }

    // No explanation means notifications can reach the user. Each tag rule type whose bit is set
    // in the mask becomes one escaped list item.
    if (this.disableNotificationsReason == null) {
      context.appendIndent();
      context.append("<div class=\"bold\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WatcherDetails.Receives_notifications", context, new Object[0]);
      context.append("</div>");
      context.appendNewLine();
      context.appendIndent();
      context.append("<ul>");
      context.appendNewLine();
      context.increaseIndent();
      for (final RuleType tagsRuleType : RuleType.getTagsRuleTypes()) {
        if (tagsRuleType.is(this.mask)) {
          context.appendIndent();
          context.append("<li>");
          context.append(HtmlStringUtil.html(tagsRuleType.getName()));
          context.append("</li>");
          context.appendNewLine();
        }
      }
      context.decreaseIndent();
      context.appendIndent();
      context.append("</ul>");
      context.appendNewLine();
    } else {
      context.appendIndent();
      // Written unescaped because the handler already built it as markup from escaped parts.
      context.append(this.disableNotificationsReason);
      context.appendNewLine();
    }

    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }

  /**
   * Checks run in order and the first match wins: SMTP disabled globally, then an empty user
   * email, then email turned off in the user's notifications profile. The result is null when
   * email delivery is possible.
   */
  private String getEmailReason() {
    String emailReason = null;
    if (!((Boolean)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, (Object)null))) {
      emailReason = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatcherDetails_TemplateController.E-mail_notifications_are_disabled", new Object[0]);
    } else if (isEmpty_7j5idr_a0a1a3((String)PrimitiveAssociationSemantics.get((Entity)this.getTemplateParameters().get("user"), "email", String.class, (Object)null))) {
      emailReason = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatcherDetails_TemplateController.User_hasn_t_specified_an_email", new Object[0]);
    } else if (!((UserProfileService)ServiceLocator.getBean("userProfileService")).getNotificationsProfile((Entity)this.getTemplateParameters().get("user")).isEmailNotificationsEnabled()) {
      emailReason = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatcherDetails_TemplateController.User_disabled_e-mail_notifications", new Object[0]);
    }

    return emailReason;
  }

  /**
   * Mirrors getEmailReason for Jabber: the global enableJabber flag, then an empty account name,
   * then the profile setting. The result is null when none of these blocks delivery.
   */
  private String getJabberReason() {
    String jabberReason = null;
    if (!((Boolean)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, (Object)null))) {
      jabberReason = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatcherDetails_TemplateController.Jabber_notifications_are_disabled", new Object[0]);
    } else if (isEmpty_7j5idr_a0a1a4((String)PrimitiveAssociationSemantics.get((Entity)this.getTemplateParameters().get("user"), "jabberAccountName", String.class, (Object)null))) {
      jabberReason = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatcherDetails_TemplateController.User_hasn_t_specified_a_jabber_account_name", new Object[0]);
    } else if (!((UserProfileService)ServiceLocator.getBean("userProfileService")).getNotificationsProfile((Entity)this.getTemplateParameters().get("user")).isJabberNotificationsEnabled()) {
      jabberReason = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WatcherDetails_TemplateController.User_disabled_jabber_notifications", new Object[0]);
    }

    return jabberReason;
  }

  /**
   * Takes the distinct watch rules of all tags on the issue, keeps those whose owner is the "user"
   * parameter, and ORs their masks. For example, masks 3 and 6 give 7. If getTagsRuleMask returned
   * 5, the result would be 5.
   */
  private int getMask() {
    int mask = 0;
    final Entity user = (Entity)this.getTemplateParameters().get("user");
    for(final Entity watchRes : Sequence.fromIterable(QueryOperations.query(QueryOperations.selectManyDistinct(AssociationSemantics.getToMany((Entity)this.getTemplateParameters().get("issue"), "tags"), "watchRules"), "WatchRule", new LinkEqual("owner", user)))) {
      mask |= (Integer)PrimitiveAssociationSemantics.get(watchRes, "mask", Integer.class, (Object)null);
    }

    // Drops bits outside the tag rule types, so zero means no tag watching at all.
    mask &= RuleType.getTagsRuleMask();
    return mask;
  }

  /**
   * Returns the explanation computed by the handler. It is null before the handler runs or when
   * the user can be notified.
   */
  public String getDisableNotificaionReason() {
    return this.disableNotificationsReason;
  }

  /**
   * Treats a null and an empty string alike as no email given.
   */
  public static boolean isEmpty_7j5idr_a0a1a3(String email) {
    return email == null || email.length() == 0;
  }

  /**
   * Treats a null and an empty string alike as no Jabber account given.
   */
  public static boolean isEmpty_7j5idr_a0a1a4(String jabberAccountName) {
    return jabberAccountName == null || jabberAccountName.length() == 0;
  }
}
