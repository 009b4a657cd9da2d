package jetbrains.charisma.smartui.login;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root template "Login": the login and password form. It logs in through the old REST API
 * (POST rest/user/login), then goes to the page the user was refused (saved by the security
 * navigator), or to the dashboard; a refused login shows the answer's message.
 */
public class Login_RootHtmlTemplateComponent extends TemplateComponent {
  private String backUrl;

  public Login_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Login_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Login_RootHtmlTemplateComponent() {
    super(null, null, "Login");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    templateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Login.Log_in"));
  }

  protected void onEnter() {
    backUrl = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).takeRequestedUrl();
    if (backUrl == null) {
      backUrl = UrlUtil.getRootURI() + "dashboard";
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.appendIndent();
    builderContext.append("<form id=\"login-form\" class=\"login\" method=\"post\" onsubmit=\"");
    builderContext.append(HtmlStringUtil.html("var f = this, x = new XMLHttpRequest();"
        + " x.open('POST', \"" + JsStringUtil.stringLiteral(UrlUtil.getRootURI()) + "rest/user/login?login=\" + encodeURIComponent(f.elements.login.value) + \"&password=\" + encodeURIComponent(f.elements.password.value));"
        + " x.onload = function () { if (x.status === 200) { window.location.href = \"" + JsStringUtil.stringLiteral(backUrl) + "\"; }"
        + " else { document.getElementById('login-error').textContent = x.responseText.replace(/<[^>]*>/g, ''); } };"
        + " x.send(); return false;"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label>");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("Login.Username")));
    builderContext.append(" <input type=\"text\" name=\"login\" autofocus=\"autofocus\" required=\"required\"/></label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label>");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("Login.Password")));
    builderContext.append(" <input type=\"password\" name=\"password\"/></label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"login-error\" class=\"error\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button type=\"submit\">");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("Login.Log_in")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
  }
}
