/*
 * Renders the drafts menu as HTML list items, one per entity in the "orderedDrafts" template
 * parameter, in the order that iterable yields them. Each item is an anchor that opens the
 * NewIssue template for that draft and shows the draft's summary as a tooltip, its title and its
 * last update time. The entry equal to the "currentIssue" parameter gets an extra CSS class and no
 * delete control, while every other entry gets a delete span. The constructors only forward to
 * TemplateComponent, and the ones without a name argument fix the template name to
 * "DraftsMenuContent".
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings("unused")
public class DraftsMenuContent_HtmlTemplateComponent extends TemplateComponent {

  public DraftsMenuContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DraftsMenuContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DraftsMenuContent", templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent() {
    super(null, null, "DraftsMenuContent");
  }

  /**
   * Parameters are read from the current template component, not from rootMap; "orderedDrafts" is
   * cast unchecked to Iterable<Entity>, so if it is absent the loop throws a NullPointerException.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (Entity draft : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("orderedDrafts")) {
      // Each increaseIndent here is paired with a decreaseIndent further down, so the indentation
      // level is the same at the start of every item.
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      // The cn attribute holds the ref path of the "draft" reference, and p0 holds the draft
      // converted to a string by the typeConvertManager bean; the href below uses that same string
      // as draftId.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("draft"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id comes from checkId, using the labeled input name for "draft" and the draft
      // entity, and is HTML-escaped like every other inserted value.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("draft"), draft)));
      builderContext.append("\"");
      // The class value always begins with "draft__list__i " plus a trailing space, so the
      // modifier can be appended directly; for non-current drafts the value simply ends in that
      // space.
      builderContext.append(" class=\"draft__list__i ");
      if (EntityOperations.equals(draft, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("currentIssue"))) {
        builderContext.append("draft__list__i_current");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Builds a link to the NewIssue template with a single draftId query parameter, then escapes
      // the whole URL for use inside the attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{
        new QueryParameter("draftId", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
      })));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
    
      // This is the same equality test as the class check above, but negated, so each item gets
      // either the current-draft class or the delete span, never both.
      if (!EntityOperations.equals(draft, (Entity) ((DraftsMenuContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("currentIssue"))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), draft)));
        builderContext.append("\"");
        builderContext.append(" class=\"small-delete-ico font-icon icon-delete draft__list__action_remove\"");
        builderContext.append(">&nbsp;</span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div title=\"");
      // The tooltip uses the raw "summary" property, while the visible text comes from
      // DraftService.getDraftTitle, so the two can differ.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(draft, "summary", String.class, null)));
      builderContext.append("\" class=\"draft__list__text\">");
      builderContext.append(HtmlStringUtil.html(((DraftService) ServiceLocator.getBean("draftService")).getDraftTitle(draft)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"draft__list__updated\">");
      // Formatted in the user's time zone with the "optimal" format. This differs from the
      // "optimalPrecise" note in DraftOptions.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(draft, "updated", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("optimal"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // Undoes the indent added inside the anchor, and the decrease before the closing li undoes
      // the one added inside the li.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }

  }

}
