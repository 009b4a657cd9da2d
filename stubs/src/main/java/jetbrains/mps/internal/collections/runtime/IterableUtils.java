// Stand-in for the MPS collections runtime library (jetbrains.mps.internal.collections.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.internal.collections.runtime;

/**
 * Helpers over plain iterables.
 */
public class IterableUtils {

  private IterableUtils() {
  }

  /**
   * The elements' strings with the separator between them; a null iterable gives "".
   */
  public static String join(Iterable<?> iterable, String separator) {
    StringBuilder sb = new StringBuilder();
    if (iterable != null) {
      boolean first = true;
      for (Object o : iterable) {
        if (!first) {
          sb.append(separator);
        }
        first = false;
        sb.append(o);
      }
    }
    return sb.toString();
  }
}
