// Stand-in for the webr web framework's type conversion, written from the project's callers.
package jetbrains.mps.webr.runtime.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "typeConvertManager" bean: converts values to the strings that stand for them in URLs and
 * request parameters, and back, by the name of the type. The converters set on the bean come
 * first; then strings, numbers, booleans, characters, dates (milliseconds), enums and entities
 * (their id string, read in the store session of the thread) are built in.
 */
public class TypeConvertManager {
  private List<TypeConverter> converters = new ArrayList<TypeConverter>();

  public void setConverters(List<TypeConverter> converters) {
    this.converters = new ArrayList<TypeConverter>(converters);
  }

  public List<TypeConverter> getConverters() {
    return converters;
  }

  /**
   * Null gives "".
   */
  public String toString(Object value) {
    if (value == null) {
      return "";
    }
    String typeName = value.getClass().getName();
    for (TypeConverter converter : converters) {
      if (converter.accepts(typeName)) {
        return converter.toString(value);
      }
    }
    if (value instanceof Entity) {
      return ((Entity) value).toIdString();
    }
    if (value instanceof Date) {
      return String.valueOf(((Date) value).getTime());
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    return value.toString();
  }

  /**
   * The value of the named type the string stands for; null or "" give null (false for a
   * primitive boolean). A string that does not convert gives null.
   */
  @SuppressWarnings("unchecked")
  public <T> T fromString(String value, String typeName) {
    for (TypeConverter converter : converters) {
      if (converter.accepts(typeName)) {
        return (T) converter.fromString(typeName, value);
      }
    }
    if ("boolean".equals(typeName) && (value == null || value.length() == 0)) {
      return (T) Boolean.FALSE;
    }
    if (value == null) {
      return null;
    }
    if (String.class.getName().equals(typeName) || Object.class.getName().equals(typeName)) {
      return (T) value;
    }
    if (value.length() == 0) {
      return null;
    }
    try {
      if ("boolean".equals(typeName) || Boolean.class.getName().equals(typeName)) {
        return (T) Boolean.valueOf(value.trim());
      }
      if ("int".equals(typeName) || Integer.class.getName().equals(typeName)) {
        return (T) Integer.valueOf(value.trim());
      }
      if ("long".equals(typeName) || Long.class.getName().equals(typeName)) {
        return (T) Long.valueOf(value.trim());
      }
      if ("short".equals(typeName) || Short.class.getName().equals(typeName)) {
        return (T) Short.valueOf(value.trim());
      }
      if ("byte".equals(typeName) || Byte.class.getName().equals(typeName)) {
        return (T) Byte.valueOf(value.trim());
      }
      if ("double".equals(typeName) || Double.class.getName().equals(typeName)) {
        return (T) Double.valueOf(value.trim());
      }
      if ("float".equals(typeName) || Float.class.getName().equals(typeName)) {
        return (T) Float.valueOf(value.trim());
      }
      if ("char".equals(typeName) || Character.class.getName().equals(typeName)) {
        return (T) Character.valueOf(value.charAt(0));
      }
      if (Date.class.getName().equals(typeName)) {
        return (T) new Date(Long.parseLong(value.trim()));
      }
    } catch (NumberFormatException e) {
      return null;
    }
    Class<?> type;
    try {
      type = Class.forName(typeName, false, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unknown type [" + typeName + "]", e);
    }
    if (Entity.class.isAssignableFrom(type)) {
      return (T) toEntity(value);
    }
    if (type.isEnum()) {
      for (Object constant : type.getEnumConstants()) {
        if (((Enum<?>) constant).name().equals(value)) {
          return (T) constant;
        }
      }
      return null;
    }
    throw new IllegalArgumentException("No converter for type [" + typeName + "]");
  }

  private static Entity toEntity(String idString) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      throw new IllegalStateException("An entity id is read outside a store session: " + idString);
    }
    EntityId id;
    try {
      id = session.toEntityId(idString);
    } catch (RuntimeException e) {
      return null;
    }
    try {
      return session.getEntity(id);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
