/*
 * Keeps the registry of custom field types and answers lookups against it under two different
 * keys. setTypes stores the list and rebuilds both maps: one keyed by getTypeName(type), the other
 * by getName(). Both maps are created only in setTypes, so it must run before getType or
 * findTypeByName. getType is strict and throws when a key is unknown, while findTypeByName returns
 * null. findTypes matches getName values against the type list of the "customTypesManager" bean,
 * not against this instance's maps, and skips names it cannot resolve.
 */
package jetbrains.charisma.plugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldTypeManager {
  protected static Log log = LogFactory.getLog(CustomFieldTypeManager.class);

  /**
   * Keyed by getTypeName(type), the key that getType expects.
   */
  private Map<String, CustomFieldType> namesToTypes;
  /**
   * Keyed by getName(), the key that findTypeByName expects.
   */
  private Map<String, CustomFieldType> humanReadableNamesToTypes;
  /**
   * The list as passed to setTypes, returned unchanged by getTypes.
   */
  private List<CustomFieldType> fieldTypes;

  @NotNull
  public CustomFieldType getType(String name) {
    CustomFieldType fieldType = MapSequence.fromMap(namesToTypes).get(name);
    if (fieldType == null) {
      // Builds the list of known keys for the error message, joined with a separator supplied by
      // the localizer, so the caller can see which keys would have matched.
      String names = IterableUtils.join(SetSequence.fromSet(MapSequence.fromMap(namesToTypes).keySet()), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldTypeManager.", new Object[0]));
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldTypeManager.Can_t_find_custom_field_type_with_name_{0}_Known_names_are_{1}", new Object[]{name, names}));
    }
    return fieldType;
  }

  @Nullable
  public CustomFieldType findTypeByName(String name) {
    return MapSequence.fromMap(humanReadableNamesToTypes).get(name);
  }

  public String getTypeName(CustomFieldType type) {
    return type.getTypeName();
  }

  /**
   * Returns a new set, which is empty when names is null or when nothing matches. Each name
   * resolves to the first type in the bean's list whose getName equals it under null-safe
   * equality. The set removes any duplicate results.
   */
  public Set<CustomFieldType> findTypes(Iterable<String> names) {
    Set<CustomFieldType> requestedTypes = new HashSet<CustomFieldType>();
    if (names != null) {
      for (final String typeName : names) {
        try {
          // Looks the bean up again for every name and scans its whole list, so the cost is one
          // linear scan per requested name.
          CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).findFirst(new IWhereFilter<CustomFieldType>() {
            @Override
            public boolean accept(CustomFieldType it) {
              return eq_suqj79_a0a0a0a0a0a0a0a0a1a3(it.getName(), typeName);
            }
          });
          if (type != null) {
            SetSequence.fromSet(requestedTypes).addElement(type);
          }
        } catch (IllegalArgumentException e) {
          if (log.isWarnEnabled()) {
            log.warn("No types found with name " + typeName);
          }

        } catch (Throwable e) {
          if (log.isWarnEnabled()) {
            log.warn("No types found with name " + typeName, e);
          }
        }
      }
    }
    return requestedTypes;
  }

  public List<CustomFieldType> getTypes() {
    return fieldTypes;
  }

  /**
   * Replaces both maps wholesale rather than merging into them. When two types share a key,
   * HashMap.put lets the later one win. For example, two types that both return getName "Priority"
   * leave findTypeByName pointing at the one that comes second in the list.
   */
  public void setTypes(List<CustomFieldType> value) {
    fieldTypes = value;
    namesToTypes = MapSequence.fromMap(new HashMap<String, CustomFieldType>());
    humanReadableNamesToTypes = MapSequence.fromMap(new HashMap<String, CustomFieldType>());
    ListSequence.fromList(value).visitAll(new IVisitor<CustomFieldType>() {
      @Override
      public void visit(CustomFieldType it) {
        MapSequence.fromMap(namesToTypes).put(getTypeName(it), it);
        MapSequence.fromMap(humanReadableNamesToTypes).put(it.getName(), it);
      }
    });
  }

  /**
   * Null-safe equality: two nulls compare as equal, and a null never equals a non-null.
   */
  private static boolean eq_suqj79_a0a0a0a0a0a0a0a0a1a3(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
