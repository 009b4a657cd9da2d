/*
 * Signals that a workflow rule found a required field unset on an issue, and carries the field
 * name plus a localized message built from it. getExtendedFieldName maps the stored name to a
 * command alias. It finds a custom field prototype by that name, asks the categorized field
 * service for the matching field, and picks a command alias. With no prototype, it falls back to
 * the raw name.
 */
package jetbrains.charisma.workflow.exceptions;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.CategorizedFieldService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FieldRequiredException extends WorkflowException {

  protected static Log log = LogFactory.getLog(FieldRequiredException.class);

  private final String fieldName;

  public FieldRequiredException(final Entity issue, final String ruleFqName, final String fieldName) {
    // The field name fills placeholder {0} of the message key.
    super(issue, ruleFqName, new LocalizationObject("FieldRequiredException.{0}_is_required", new Object[]{fieldName}));
    this.fieldName = fieldName;
  }

  public FieldRequiredException(final Entity issue, final String ruleFqName, final String fieldName, final String message) {
    // The caller's detail text fills {1}, after the field name in {0}.
    super(issue, ruleFqName, new LocalizationObject("FieldRequiredException.{0}_is_required_details_{1}", new Object[]{fieldName, message}));
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  /**
   * Returns null when no categorized field matches the prototype, when that field has no command
   * alias, or when no prototype exists and the name is null or empty.
   */
  public String getExtendedFieldName() {
    final Entity requiredField = CustomFieldPrototypeImpl.findPrototype(getFieldName());
    if (!EntityOperations.equals(requiredField, null)) {
      final IField field = ((CategorizedFieldService) ServiceLocator.getBean("categorizedFieldService")).findCategorizedField(requiredField);
      if (field != null) {
        // Only command aliases qualify, and the first in the field's alias order wins.
        FieldAlias fieldAlias = Sequence.fromIterable(((Iterable<FieldAlias>) (field.getAliases()))).where(new IWhereFilter<FieldAlias>() {
          public boolean accept(FieldAlias it) {
            return it.isCommand();
          }
        }).first();
        return (fieldAlias != null ? fieldAlias.getAlias() : null);
      } else {
        // A prototype without a categorized field is only logged, not thrown.
        if (log.isWarnEnabled()) {
          log.warn("There is no field with name " + this.getFieldName());
        }
        return null;
      }
    } else {
      if (isNotEmpty(getFieldName())) {
        return getFieldName();
      } else {
        return null;
      }
    }
  }

  public static boolean isNotEmpty(final String value) {
    // Whitespace counts as content, so " " gives true.
    return value != null && value.length() > 0;
  }

}
