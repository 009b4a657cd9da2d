package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.layout.WidgetMarkup;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The dialog that creates or edits a build of a build bundle (a Build): its name, description,
 * assemble date. showDlg opens it on an element (null for a new one, created in the bundle under
 * the name the user typed); Save writes the values and hands the element to the callback, Cancel
 * closes it.
 */
public class EditBuildDialog_HtmlTemplateComponent extends TemplateComponent {
  public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public EditBuildDialog_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public EditBuildDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public EditBuildDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "EditBuildDialog", params);
  }

  public EditBuildDialog_HtmlTemplateComponent() {
    super(null, null, "EditBuildDialog");
  }

  /**
   * The element being edited; null while a new one is being created.
   */
  private Entity element;
  private Entity bundle;
  /**
   * The name shown in the name input when the dialog opens.
   */
  private String name;
  private _FunctionTypes._void_P1_E0<? super Entity> callback;
  private boolean shown;

  /**
   * Dates are entered as yyyy-MM-dd (the format of date inputs) in the current user's time zone.
   */
  private static final String DATE_PATTERN = "yyyy-MM-dd";

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));
  }

  /**
   * Opens the dialog on the element of the bundle, or on a new element when element is null. The
   * name input starts with the given name, or with the element's name when none is given.
   */
  public void showDlg(Entity element, Entity bundle, String name, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    this.element = element;
    this.bundle = bundle;
    this.name = name != null || EntityOperations.equals(element, null) ? name : PrimitiveAssociationSemantics.get(element, "name", String.class, null);
    this.callback = callback;
    shown = true;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  private void close() {
    shown = false;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  private String input(String widgetName) {
    return (String) ControllerOperations.getLabeledInputValue(getWidget(widgetName).getWidgetId(), String.class);
  }

  /**
   * Writes the values of the inputs to the element (creating it first when new) and flushes, so
   * that the element's constraints (a non-empty name, unique in the bundle) are checked while the
   * dialog is still open; then closes the dialog and hands the element to the callback.
   */
  private void save() {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    String description = input("description");
    Long assembleDate;
    try {
      assembleDate = parseDate(input("assembleDate"));
    } catch (IllegalArgumentException e) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, localizer.localizedMsg("EditBuildDialog.Wrong_date_{0}", input("assembleDate"))));
      return;
    }
    String newName = input("name");
    Entity saved = element;
    if (EntityOperations.equals(saved, null)) {
      // The bundle's own createElement gives the new element its type and puts it last.
      saved = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(newName, bundle);
    } else {
      PrimitiveAssociationSemantics.set(saved, "name", newName, String.class);
    }
    PrimitiveAssociationSemantics.set(saved, "description", description, String.class);
    PrimitiveAssociationSemantics.set(saved, "assembleDate", assembleDate);
    DnqUtils.getCurrentTransientSession().flush();
    close();
    callback.invoke(saved);
  }

  private static DateTimeFormatter dateFormat() {
    DateTimeZone zone = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone();
    return DateTimeFormat.forPattern(DATE_PATTERN).withZone(zone);
  }

  /**
   * The start of the entered day in milliseconds; null for an empty input.
   */
  private static Long parseDate(String text) {
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    return dateFormat().parseMillis(text.trim());
  }

  private static String printDate(Long millis) {
    return millis == null ? "" : dateFormat().print(millis.longValue());
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    String elementId = builderContext.checkId("id", new Object[]{getFullLabeledInputName("editBuildDialog")});
    setRefreshElementId(elementId);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    boolean isNew = EntityOperations.equals(element, null);
    builderContext.appendIndent();
    builderContext.append("<div class=\"dialog edit-build-dialog");
    if (!shown) {
      builderContext.append(" hidden");
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(elementId));
    builderContext.append("\">");
    builderContext.appendNewLine();
    if (shown) {
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"dialog__title\">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg(isNew ? "EditBuildDialog.New_value" : "EditBuildDialog.Edit_value")));
      builderContext.append("</div>");
      builderContext.append("<label>");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditBuildDialog.Name")));
      builderContext.append("<input type=\"text\" name=\"");
      builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("name")));
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(name == null ? "" : name));
      builderContext.append("\"");
      WidgetMarkup.attributes(builderContext, "name");
      builderContext.append("/></label>");
      builderContext.append("<label>");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditBuildDialog.Description")));
      builderContext.append("<input type=\"text\" name=\"");
      builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("description")));
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(isNew ? "" : PrimitiveAssociationSemantics.get(element, "description", String.class, "")));
      builderContext.append("\"");
      WidgetMarkup.attributes(builderContext, "description");
      builderContext.append("/></label>");
      builderContext.append("<label>");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditBuildDialog.Assemble_date")));
      builderContext.append("<input type=\"date\" name=\"");
      builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("assembleDate")));
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(isNew ? "" : printDate((Long) PrimitiveAssociationSemantics.get(element, "assembleDate", Long.class, null))));
      builderContext.append("\"");
      WidgetMarkup.attributes(builderContext, "assembleDate");
      builderContext.append("/></label>");
      builderContext.append("<div class=\"dialog__buttons\"><button type=\"button\" class=\"ring-btn ring-btn_blue\"");
      WidgetMarkup.attributes(builderContext, "save");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditBuildDialog.Save")));
      builderContext.append("</button>");
      builderContext.append("<button type=\"button\" class=\"ring-btn\"");
      WidgetMarkup.attributes(builderContext, "cancel");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("EditBuildDialog.Cancel")));
      builderContext.append("</button>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
