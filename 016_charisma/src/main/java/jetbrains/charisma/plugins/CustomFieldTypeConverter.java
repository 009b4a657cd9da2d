/*
 * Converts custom field types to and from strings, using each type's name. Parsing looks the name
 * up among the types registered with the "customTypesManager" bean.
 */
package jetbrains.charisma.plugins;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CustomFieldTypeConverter implements TypeConverter {
  public CustomFieldTypeConverter() {
  }

  public String toString(final Object object) {
    return ((CustomFieldType) object).getName();
  }

  public Object fromString(final String aClass, final String valueAsString) {
    // Returns the first registered type whose name equals the string. The aClass argument is not
    // used in the match.
    return ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).findFirst(new IWhereFilter<CustomFieldType>() {
      @Override
      public boolean accept(CustomFieldType it) {
        return it.getName().equals(valueAsString);
      }
    });
  }

  public boolean accepts(final String string) {
    try {
      // The class is loaded through the thread's context class loader and initialized. Any
      // failure, including linkage errors, makes accepts return false.
      Class clazz = Class.forName(string, true, Thread.currentThread().getContextClassLoader());
      return CustomFieldType.class.isAssignableFrom(clazz);
    } catch (Throwable t) {
      return false;
    }
  }
}
