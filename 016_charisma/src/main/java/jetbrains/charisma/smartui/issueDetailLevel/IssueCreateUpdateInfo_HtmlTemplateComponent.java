/*
 * Writes an issue's creation and last-update lines inside one div. Dates use the current user's
 * profile time zone and the localizer's locale. onEnter supplies the two flags that renderTemplate
 * unboxes. date and name turn a missing timestamp or user into an empty string, so the markup is
 * still written when data is absent.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.youtrack.core.dates.DateFormats;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Who reported an issue and when, and who updated it last and when. Parameters: "issue";
 * "reporterIsVisible" (false leaves the reporter out); "compactMode" (dates only, no labels).
 */
public class IssueCreateUpdateInfo_HtmlTemplateComponent extends TemplateComponent {
  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IssueCreateUpdateInfo", params);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent() {
    super(null, null, "IssueCreateUpdateInfo");
  }
  protected void onEnter() {
    // Both flags are unboxed in renderTemplate, which would throw on null. The defaults mean the
    // reporter is shown and full labels are used.
    if (getTemplateParameters().get("reporterIsVisible") == null) {
      getTemplateParameters().put("reporterIsVisible", true);
    }
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
  }

  private static String date(Long millis) {
    // A null timestamp yields an empty string, so the span is written without a date.
    if (millis == null) {
      return "";
    }
    // The epoch milliseconds are shifted into the current user's profile time zone, then printed
    // with the "humanDateTime" formatter in the localizer's locale.
    return DateTimeOperations.print(DateTimeOperations.convert(millis, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

  private static String name(Entity user) {
    // A null user gives an empty name, so the labels still render with a blank user.
    return EntityOperations.equals(user, null) ? "" : ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    boolean compact = (Boolean) getTemplateParameters().get("compactMode");
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.appendIndent();
    builderContext.append("<div class=\"issue-create-update-info\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"issue-create-update-info__created\">");
    if ((Boolean) getTemplateParameters().get("reporterIsVisible")) {
      String reporter = name(AssociationSemantics.getToOne(issue, "reporter"));
      // In compact mode only the name and a space come before the date. Otherwise the message
      // keyed Created_by_{user} takes the name. The whole text is escaped, including the name.
      builderContext.append(HtmlStringUtil.html(compact ? reporter + " " : localizer.localizedMsg("IssueCreateUpdateInfo.Created_by_{user}", reporter) + " "));
    }
    // The date follows in the same span. When the reporter is hidden, the span holds the date
    // alone.
    builderContext.append(HtmlStringUtil.html(date((Long) PrimitiveAssociationSemantics.get(issue, "created", Long.class, null))));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    Long updated = (Long) PrimitiveAssociationSemantics.get(issue, "updated", Long.class, null);
    Long created = (Long) PrimitiveAssociationSemantics.get(issue, "created", Long.class, null);
    // equals compares the values of the two Long objects. With created 1000 and updated 1000, no
    // update line is written; with updated 2000, it is. A null updated also skips the line.
    if (updated != null && !updated.equals(created)) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"issue-create-update-info__updated\">");
      // The updater is read from the updatedBy association and is formatted like the reporter,
      // compact or labelled.
      String updater = name(AssociationSemantics.getToOne(issue, "updatedBy"));
      builderContext.append(HtmlStringUtil.html(compact ? updater + " " : localizer.localizedMsg("IssueCreateUpdateInfo.Updated_by_{user}", updater) + " "));
      builderContext.append(HtmlStringUtil.html(date(updated)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // Undoes the increaseIndent after the opening div, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
