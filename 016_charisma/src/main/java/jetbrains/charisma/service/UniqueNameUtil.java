/*
 * Finds a free name by testing candidates with the caller's check, which returns true when a name
 * is free. It tries the initial name first, then the suffixes appended one after another, then
 * that base with "_" and a rising counter.
 */
package jetbrains.charisma.service;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class UniqueNameUtil {
  public static String generateUniqueName(String initialName, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> existenceValidator, String... suffixes) {
    int counter = 0;
    String resultName = initialName;
    String baseName = initialName;
    while (!(existenceValidator.invoke(resultName))) {
      if (counter < suffixes.length) {
        baseName = baseName + suffixes[counter];
        resultName = baseName;
      } else {
        resultName = baseName + "_" + counter;
      }
      counter++;
    }
    return resultName;
  }
}
