/*
 * Thrown when a field name is not known for an entity type; the message is localized at
 * construction by the "localizer" bean, with the field as {0} and the type as {1}.
 */
package jetbrains.charisma.workflow.exceptions;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class UnknownFieldException extends RuntimeException {

  private final String fieldName;
  private final String entityType;

  public UnknownFieldException(final String entityType, final String fieldName) {
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownFieldException.Unknown_field_{0}_of_type_{1}", new Object[]{fieldName, entityType}), null);
    this.fieldName = fieldName;
    this.entityType = entityType;
  }

  public boolean isIssueField() {
    return isEqual(entityType, "Issue");
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getEntityType() {
    return entityType;
  }


  /**
   * Null-tolerant equality: two nulls count as equal, so a null entity type never matches "Issue".
   */
  private static boolean isEqual(final Object first, final Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

}
