// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions from primitive arrays to element lists.
 */
public class ArrayUtils {

  private ArrayUtils() {
  }

  public static List<Character> fromCharacterArray(char[] array) {
    List<Character> list = new ArrayList<Character>(array.length);
    for (char c : array) {
      list.add(c);
    }
    return list;
  }
}
