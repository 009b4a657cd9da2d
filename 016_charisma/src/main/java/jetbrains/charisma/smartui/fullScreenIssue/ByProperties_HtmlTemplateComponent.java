/*
 * Renders the created and updated lines of an issue inside one div that has a refresh id. onEnter
 * gives both flags a false default. renderTemplate reads from the issue entity the reporter and
 * created time, and the updatedBy user and updated time. The helper line writes each pair as a
 * localized message whose arguments come from name and date. Dates appear in the current user's
 * time zone and the localizer's locale.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Who created an issue and when ("Created by ... on ..."), and, with "showUpdated", who updated
 * it last and when; with "showUpdatedOnly" only the latter. Parameters: "issue"; "showUpdated";
 * "showUpdatedOnly"; "allowRegularUiUpdate".
 */
public class ByProperties_HtmlTemplateComponent extends TemplateComponent {
  public ByProperties_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public ByProperties_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public ByProperties_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ByProperties", params);
  }

  public ByProperties_HtmlTemplateComponent() {
    super(null, null, "ByProperties");
  }
  /**
   * Both defaults are needed because renderTemplate unboxes the flags through (Boolean) casts,
   * which would throw on a missing value.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("showUpdated") == null) {
      getTemplateParameters().put("showUpdated", false);
    }
    if (getTemplateParameters().get("showUpdatedOnly") == null) {
      getTemplateParameters().put("showUpdatedOnly", false);
    }
  }

  /**
   * Converts the millisecond time to the time zone of the current user's general profile, then
   * prints it with the "humanDateTime" formatter in the localizer's locale.
   */
  private static String date(Long millis) {
    return DateTimeOperations.print(DateTimeOperations.convert(millis, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

  /**
   * A missing user gives an empty string, so the message still renders, with a blank name.
   */
  private static String name(Entity user) {
    return EntityOperations.equals(user, null) ? "" : ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
  }

  /**
   * The message gets two arguments, the user name and the date, and a null time becomes an empty
   * date; cssClass is written without escaping, so callers pass fixed class names.
   */
  private void line(TBuilderContext builderContext, String cssClass, String messageId, Entity user, Long when) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append(cssClass);
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(messageId, name(user), when == null ? "" : date(when))));
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("by")});
    setRefreshElementId(elementId);
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    Entity issue = (Entity) getTemplateParameters().get("issue");
    boolean updatedOnly = (Boolean) getTemplateParameters().get("showUpdatedOnly");
    builderContext.appendIndent();
    builderContext.append("<div class=\"by-properties\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("by")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The created line is written whenever showUpdatedOnly is false, even if created is null, in
    // which case its date is blank.
    if (!updatedOnly) {
      line(builderContext, "by-properties__created", "ByProperties.Created_by_{user}_{date}", AssociationSemantics.getToOne(issue, "reporter"), (Long) PrimitiveAssociationSemantics.get(issue, "created", Long.class, null));
    }
    Long updated = (Long) PrimitiveAssociationSemantics.get(issue, "updated", Long.class, null);
    // Example: with showUpdated and showUpdatedOnly both false, only the created line appears;
    // showUpdated true adds the updated line; showUpdatedOnly true gives only the updated line. If
    // updated is null there is no updated line, so with showUpdatedOnly the div stays empty.
    if ((updatedOnly || (Boolean) getTemplateParameters().get("showUpdated")) && updated != null) {
      line(builderContext, "by-properties__updated", "ByProperties.Updated_by_{user}_{date}", AssociationSemantics.getToOne(issue, "updatedBy"), updated);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
