// Stand-in for the webr web framework's HTML components, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

import webr.framework.controller.BaseApplication;

/**
 * The string a value stands for in the page (see TypeConvertManager).
 */
public class TypeConverterUtil {
  private TypeConverterUtil() {
  }

  public static String toString(Object value) {
    return BaseApplication.getCentralManager().getTypeConvertManager().toString(value);
  }
}
