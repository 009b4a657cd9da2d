// Stand-in for the webr web framework's parameter naming, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.controller.BaseApplication;

/**
 * Names of request parameters, element ids and child references made of a name and values:
 * the name, then each value after "_" (entities by their id string). An element id is the name
 * "id" followed by the input name it belongs to.
 */
public class ParameterUtil {
  private static final String ID_PREFIX = "id_";

  private ParameterUtil() {
  }

  public static String getParameterString(String name, Object... values) {
    if (values == null || values.length == 0) {
      return name;
    }
    StringBuilder sb = new StringBuilder(name);
    for (Object value : values) {
      sb.append('_').append(valueString(value));
    }
    return sb.toString();
  }

  /**
   * The name of an input whose value the page sends back with its form data (GET or POST alike).
   */
  public static String getParameterStringWithPost(String name, boolean post, Object... values) {
    return getParameterString(name, values);
  }

  public static String getParameterStringWithPostDirect(String name, Object... values) {
    return getParameterString(name, values);
  }

  /**
   * The input name an element id was made from, or null when the id is not of that form.
   */
  public static String getParameterNameOfId(String elementId) {
    if (elementId != null && elementId.startsWith(ID_PREFIX)) {
      return elementId.substring(ID_PREFIX.length());
    }
    return null;
  }

  private static String valueString(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Entity) {
      return ((Entity) value).toIdString();
    }
    if (value instanceof String) {
      return (String) value;
    }
    try {
      return BaseApplication.getCentralManager().getTypeConvertManager().toString(value);
    } catch (IllegalStateException noApplication) {
      return String.valueOf(value);
    }
  }
}
