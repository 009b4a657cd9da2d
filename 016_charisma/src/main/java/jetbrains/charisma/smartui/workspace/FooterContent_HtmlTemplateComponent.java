package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.ReleaseDateManager;
import jetbrains.charisma.misc.DocumentationLink;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FooterContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Used by getIssueId and showPropertiesOnTheLeft to record failures before they fall back to a
   * default value.
   */
  protected static Log log = LogFactory.getLog(FooterContent_HtmlTemplateComponent.class);

  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FooterContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FooterContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FooterContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FooterContent", templateParameters);
  }

  public FooterContent_HtmlTemplateComponent() {
    super(null, null, "FooterContent");
  }

  /**
   * renderTemplate casts both flags to Boolean and unboxes them, so an absent value would fail
   * there. Each missing flag is set to false here, and any value a caller supplied is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("showExtras") == null) {
      getTemplateParameters().put("showExtras", false);
    }
    if (getTemplateParameters().get("noFooterPlaceholde") == null) {
      getTemplateParameters().put("noFooterPlaceholde", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The placeholder div is left out when noFooterPlaceholde is true.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("noFooterPlaceholde")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"footer-placeholder\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-footer-spent\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The span with id __RESPONSE_TIME_CONTENT__ is written empty here.
    builderContext.append("<span id=\"__RESPONSE_TIME_CONTENT__\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"guest-marker\" isguest=\"");
    // isguest is true when there is no current user or the current user is a guest. The boolean's
    // text is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(Boolean.valueOf((EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), null)
            || ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()))));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The whole block is a single initFooter call. It takes an object with left, center and right
    // arrays, followed by a trailing boolean argument.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    {
      builderContext.appendIndent();
      builderContext.append("charisma.RingCommonController.initFooter({\"className\": \"yt-mps-footer\", \"left\": ["
          + "['Vendor ', \"Bug & Issue Tracker \", {label: \"");
      // The application name and version are joined with a single space and escaped for the
      // surrounding double quotes.
      builderContext.append(JsStringUtil.stringLiteral(
          ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()
              + " " + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()));
      builderContext.append("\", target: \"_blank\", url: \"http://www.vendor.example/tracker\"}], \"");
      // The build label is the localized build-number word, the build and the formatted release
      // date, separated by spaces.
      builderContext.append(JsStringUtil.stringLiteral(
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.BuildNumber")
              + " " + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild()
                + " " + ((ReleaseDateManager) ServiceLocator.getBean("applicationReleaseDateManager")).getFormattedReleaseDate()));
      builderContext.append("\"], "
          + "\"center\": [{label: \"Copyright \u00A9 2009\u20132018 Vendor s.r.o.\"}, "
          + "[{label: \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Support")));
      builderContext.append("\", target: \"_blank\", url: \"");
      // The support URL comes from configuration and is escaped like every other interpolated
      // value.
      builderContext.append(JsStringUtil.stringLiteral(ConfigurationUtil.getSupportUrl()));
      builderContext.append("\"}, ' \u00B7 ', {label: \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Help")));
      builderContext.append("\", target: \"_blank\", url: \"");
      builderContext.append(JsStringUtil.stringLiteral(DocumentationLink.ROOT.getUrl()));
      builderContext.append("\"}, ' \u00B7 ', {label: \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Feedback")));
      builderContext.append("\", target: \"_blank\", url: \"https://www.vendor.example/feedback/feedback.jsp?product=YouTrack\"}]], "
          + "\"right\": [\"");
      // The right column starts with the localized creation-time message. Next comes a function
      // that runs in the browser and returns the feed link array.
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer"))
          .localizedMsg("FooterContent.Created_in_{time}")));
      builderContext.append("\", (function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var feed = [];");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("if (");
      // This condition is true only when showExtras is true and no issue parameter is set. For
      // example, showExtras true with issue null emits if (true), while any issue emits if
      // (false).
      builderContext.append(Boolean.toString(
          ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showExtras")).booleanValue()
          && EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null))
      );
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("feed.push({\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((FooterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssuesFeedTitle()));
      builderContext.append("\", target: \"_blank\", \"url\": \"");
      // The Issues feed URL carries p set to the folderId parameter and q set to the query
      // parameter. The Comments feed below uses the same pair.
      builderContext.append(JsStringUtil.stringLiteral(
          UrlUtil.getRssTemplateUri(
              "Issues",
              new QueryParameter[]{
                  QueryParameter.newQueryParameter("p", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId")),
                  QueryParameter.newQueryParameter("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"))
              })));
      builderContext.append("\"}, ' \u00B7 ', {\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((FooterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommentsFeedTitle()));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(
          UrlUtil.getRssTemplateUri(
              "Comments", new QueryParameter[]{
                  QueryParameter.newQueryParameter("p", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId")),
                  QueryParameter.newQueryParameter("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"))
              })));
      builderContext.append("\", target: \"_blank\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("if (");
      // Emits true exactly when an issue parameter is present, so the issue comments feed is added
      // only on issue views.
      builderContext.append(Boolean.toString(
          !EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null))
      );
      builderContext.append(") {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Inside the emitted script, the separator is pushed only when earlier feed entries exist,
      // so the list never starts with a dot.
      builderContext.append("if (feed.length > 0) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("feed.push(' \u00B7 ');");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("feed.push({\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((FooterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueCommentsFeedTitle()));
      builderContext.append("\", \"url\": \"");
      // The issue comments feed is keyed by the result of getIssueId. If that lookup fails, the
      // URL is still built, with an empty issueId.
      builderContext.append(JsStringUtil.stringLiteral(
          UrlUtil.getRssTemplateUri(
              "IssueComments", new QueryParameter[]{
                  QueryParameter.newQueryParameter("issueId",
                      ((FooterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                      .getIssueId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))
              }
          )));
      builderContext.append("\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("return feed;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("})()]}, ");
      // The final initFooter argument comes from isShowPropertiesOnTheLeft.
      builderContext.append(Boolean.toString(
          ((FooterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isShowPropertiesOnTheLeft())
      );
      builderContext.append(");");
      builderContext.appendNewLine();
    }
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  private String getFooterPoweredByTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Powered_by_{MPS}");
  }

  /**
   * Each feed title is looked up through the localizer on every call, so each render uses the
   * current locale's text.
   */
  private String getIssuesFeedTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Issues");
  }

  private String getCommentsFeedTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Comments");
  }

  private String getIssueCommentsFeedTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Issue_Comments");
  }

  /**
   * Reads the display-profile setting only when a current user is present. Otherwise it returns
   * false without calling the profile service.
   */
  public boolean isShowPropertiesOnTheLeft() {
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()) {
      return ((UserProfileService) ServiceLocator.getBean("userProfileService"))
          .getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())
          .isShowPropertiesOnTheLeft();
    }
    return false;
  }


    /**
     * Resolves the issue's id through its persistent class. Any Throwable is caught and logged at
     * error level when enabled, and the empty string is returned instead.
     */
    public String getIssueId(Entity i) {
      try {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i);
      } catch (Throwable e) {
        if (log.isErrorEnabled()) {
          log.error("Model metadata is not initialized", e);
        }
        return "";
      }
    }

      /**
       * Behaves like isShowPropertiesOnTheLeft but skips the presence check. Any Throwable from
       * the lookup is logged and the method returns false.
       */
      public boolean showPropertiesOnTheLeft() {
        try {
          return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft();
        } catch (Throwable e) {
          if (log.isErrorEnabled()) {
            log.error("Model metadata is not initialized", e);
          }
        }
        return false;
      }

}
