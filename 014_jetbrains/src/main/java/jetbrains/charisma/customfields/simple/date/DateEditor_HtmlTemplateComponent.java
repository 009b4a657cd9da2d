package jetbrains.charisma.customfields.simple.date;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.FieldEditorComponent;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The editor of date fields: a day (yyyy-MM-dd), stored as its start in the user's time zone.
 */
public class DateEditor_HtmlTemplateComponent extends FieldEditorComponent {
  public DateEditor_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  private DateTimeZone getTimeZone() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone();
  }

  protected Object parse(String text) {
    return LocalDate.parse(text).toDateTimeAtStartOfDay(getTimeZone()).getMillis();
  }

  protected void renderInput(TBuilderContext builderContext, String inputName, String onChange) {
    Long value = (Long) getValue();
    renderTextInput(builderContext, "date", inputName, value == null ? null : new LocalDate(value, getTimeZone()).toString(), onChange);
  }
}
