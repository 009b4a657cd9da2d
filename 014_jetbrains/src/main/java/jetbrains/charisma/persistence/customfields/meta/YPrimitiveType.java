/*
 * XML-bound descriptor for primitive value types that maps a type name to the Java class used to
 * hold its values. Two static tables drive the lookups. TYPES maps storage type names to classes.
 * SIMPLE_CF_TYPES maps simple custom field type names onto storage names, so callers can normalise
 * either naming scheme to a storage name before looking up a class.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.joda.time.Period;

@XmlType( name = "primitiveType")
@XmlAccessorType(XmlAccessType.FIELD)
public class YPrimitiveType extends YType {
  public static final String DATE_TYPE = "instant";
  public static final String DATE_TIME_TYPE = "dateTime";
  public static final String INT_TYPE = "int";
  public static final String FLOAT_TYPE = "float";
  public static final String PERIOD_TYPE = "period";
  public static final String STRING_TYPE = "string";

  /**
   * Keys and values pair up by position. "long", "instant" and "dateTime" all map to Long, so both
   * date types are held as Long numbers.
   */
  private static Map<String, Class> TYPES = MapSequence.fromMapAndKeysArray(new HashMap<String, Class>(), new String[]{INT_TYPE, "long", FLOAT_TYPE, "boolean", "void", STRING_TYPE, DATE_TYPE, PERIOD_TYPE, "blob", DATE_TIME_TYPE})
      .withValues(new Class[]{Integer.class, Long.class, Float.class, Boolean.class, Void.class, String.class, Long.class, Period.class, InputStream.class, Long.class});

  /**
   * Pairs by position as well, for example "date and time" to "dateTime"; "readOnly" maps to the
   * string type.
   */
  private static Map<String, String> SIMPLE_CF_TYPES = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{"integer", "float", "date", "date and time", "period", "readOnly"})
      .withValues(new String[]{INT_TYPE, FLOAT_TYPE, DATE_TYPE, DATE_TIME_TYPE, PERIOD_TYPE, "string"});

  public YPrimitiveType() {
  }

  public YPrimitiveType(String name) {
    super(name);
  }

  public Class getTypeClass() {
    return getPrimitiveTypeClass(super.getName());
  }

  /**
   * Returns null for names missing from TYPES, including simple field names such as "integer"
   * unless they are first normalised with getPrimitiveTypeName.
   */
  public static Class getPrimitiveTypeClass(String name) {
    return (Class) MapSequence.fromMap(TYPES).get(name);
  }

  public static String getPrimitiveTypeName(String name) {
    // A name already in TYPES is kept. Otherwise a simple field name is translated, so "integer"
    // gives "int", and unknown names come back unchanged.
    return MapSequence.fromMap(TYPES).containsKey(name) ? name : MapSequence.fromMap(SIMPLE_CF_TYPES).containsKey(name) ? SIMPLE_CF_TYPES.get(name) : name;
  }

  public static Iterable<String> getPrimitiveTypes() {
    return SetSequence.fromSet(MapSequence.fromMap(TYPES).keySet()).union(SetSequence.fromSet(MapSequence.fromMap(SIMPLE_CF_TYPES).keySet()));
  }
}
