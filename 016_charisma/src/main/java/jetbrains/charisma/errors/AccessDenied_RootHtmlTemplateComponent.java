/*
 * Builds the access-denied error page body and handles the links on it. renderTemplate writes a
 * localized heading, a paragraph whose placeholders become a relogin link, an issues-page link and
 * a text that depends on whether a current user is present, and then a back link. The anchors
 * carry cn and id attributes taken from widget names, and initEventHandlers binds click handlers
 * to those same names. Clicking relogin redirects to the logout URL and clicking goToIssues
 * redirects to the Issues template. fillLayoutParameters puts the page title and root CSS classes
 * into the map that the enclosing layout reads, and onEnter saves the forwarded URL when the page
 * is entered.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AccessDenied_RootHtmlTemplateComponent extends TemplateComponent {

  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller and no parent, the template name defaults to "AccessDenied".
   */
  public AccessDenied_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AccessDenied", templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent() {
    super(null, null, "AccessDenied");
  }

  protected void initEventHandlers() {
    // The widget name given here must match the one used for the cn attribute and the id of the
    // anchor in renderTemplate, or the click is not routed to this handler.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The redirect is added as this component's command response; its target is the logout URL
        // supplied by the authentication manager bean.
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("goToIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The target is the Issues template URI built with "folderId" and an empty array of query
        // parameters.
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[0])));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The application name is HTML-escaped before it is put into the localized title string.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AccessDenied.{YouTrack}_|_access_denied", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    // Both classes go on the layout's root element: the general error page class and the class for
    // this 403 page.
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error403");
  }

  protected void onEnter() {
    SecurityUtil.saveForwardedUrl();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.You_have_no_permissions_to_view_this_page", builderContext, new Object[0]);
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.Try_to_{relogin}_go_to_{issues_page}{conditional__not_logged_in)}{conditional__logged_in_as_user_name}_or_contact_your_system_administrator", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("relogin"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id is derived from the widget's full labeled input name, checked by the builder and
        // then HTML-escaped.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("relogin")})));
        builderContext.append("\"");
        // The href does not navigate; the click is handled through the event handler bound to this
        // widget's name.
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.relogin", builderContext, new Object[0]);
        builderContext.append("</a>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("goToIssues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("goToIssues")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.issues_page", builderContext, new Object[0]);
        builderContext.append("</a>");
      }
    }, !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied._not_logged_in", builderContext, new Object[0]);
      }
    }, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // The current user is read from the provider twice, once to get the user implementation and
      // once as the argument for getVisibleName, and the visible name is escaped before it is
      // inserted into the message.
      public void invoke(final TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied._logged_in_as_{user_name}", builderContext, new Object[]{HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleName(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))});
      }
    }});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The back anchor is built the same way as the links above, but it also has a CSS class and
    // its href is passed through HTML escaping.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    builderContext.append("\"");
    builderContext.append(" class=\"errorPage__back\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Unlike the calls that write content directly into the builder, this label is fetched as a
    // plain string with localizedMsg, escaped, and then appended.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  protected Map<String, Object> initTemplateParameters() {
    // A component created by an action controller starts from a fresh empty parameter map;
    // otherwise the superclass supplies the parameters.
    if ((templateActionController != null)) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
