/*
 * Renders one div naming who made the change and, when the date is known, when it was made. The
 * change comes from the "change" template parameter. The author is the linked user's full name, or
 * the login when no full name is stored, or the server's userName when no user is linked. Both the
 * author and the date text are HTML-escaped before they are appended.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.joda.time.format.DateTimeFormat;
import webr.framework.function.HtmlStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The part of a change hint that every integration shows: who made the change (the user, or the
 * author as the server names it) and when.
 */
public class VcsHintCommon_HtmlTemplateComponent extends TemplateComponent {

  public VcsHintCommon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VcsHintCommon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form: no parent, and the template name fixed as VcsHintCommon; the other constructors
   * take the name from the caller.
   */
  public VcsHintCommon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsHintCommon", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> __rootMap__, TBuilderContext builderContext) {
    CommonChangeDTO change = (CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change");
    builderContext.appendIndent();
    builderContext.append("<div class=\"vcs-hint-common\">");
    // For a user, the login is read first, as the default of the fullName read, so it shows only
    // when fullName is unset. With no user, userName is escaped instead.
    builderContext.append(HtmlStringUtil.html(change.user != null ? ((String) PrimitiveAssociationSemantics.get(change.user, "fullName", String.class, (String) PrimitiveAssociationSemantics.get(change.user, "login", String.class, null))) : change.userName));
    // date is milliseconds since the epoch. When it is null, the div holds only the author, with
    // no trailing space.
    if (change.date != null) {
      builderContext.append(" ");
      // Joda's medium date-time style is applied in the localizer's current locale, so the same
      // date prints differently for different interface languages.
      builderContext.append(HtmlStringUtil.html(DateTimeFormat.mediumDateTime().withLocale(((Localizer) ServiceLocator.getBean("localizer")).getLocale()).print(change.date.longValue())));
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
