package jetbrains.charisma.smartui.keyword;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;

/**
 * The pool of fields a user can filter issues by: the predefined fields first, then the custom
 * fields of the projects the user can access.
 */
public class FieldPoolUtil {
  private FieldPoolUtil() {
  }

  /**
   * @param valueType null or empty for fields of any value type
   */
  public static Iterable<IField> getAccessibleFilterFields(Entity user, String valueType, boolean includeNonFilterFields) {
    Iterable<IField> predefined = ((PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService")).getAccessibleFilterFields(user, valueType, includeNonFilterFields);
    Iterable<IField> custom = ((CategorizedFieldService) ServiceLocator.getBean("categorizedFieldService")).getAccessibleFilterFields(user, valueType, includeNonFilterFields);
    return Sequence.fromIterable(predefined).concat(Sequence.fromIterable(custom));
  }
}
