/*
 * Guesses English plural forms. It checks a small table of exceptions first, then applies suffix
 * rules, and can return more than one candidate.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

@Deprecated
public class PluralUtil {
  /**
   * "my" and "me" map to themselves, so they are never given a suffix.
   */
  private static final Map<String, String[]> DICTIONARY = MapSequence.fromMapAndKeysArray(new HashMap<String, String[]>(), "my", "me", "child", "man", "woman")
    .withValues(new String[][]{{"my"}, {"me"}, {"children"}, {"men"}, {"women"}});

  @Deprecated
  public PluralUtil() {
  }

  public static String[] getPlurals(String id) {
    if (id == null) {
      return null;
    }

    String[] res = MapSequence.fromMap(DICTIONARY).get(id);
    if (res != null) {
      return res;
    }
    // The order of these checks matters. For example, "priority" gives "priorities", "index" gives
    // "indices" and "indexes", and "analysis" gives "analyses". "status" gives "statuses" and
    // "bug" gives "bugs". Words ending in "ices" or "ies" are returned unchanged, before the "s"
    // rule could make "indiceses".
    if (id.endsWith("y")) {
      return new String[]{id.substring(0, id.length() - 1) + "ies"};
    } else if (id.endsWith("ex") || id.endsWith("ix")) {
      return new String[]{id.substring(0, id.length() - 2) + "ices", id + "es"};
    } else if (id.endsWith("ices") || id.endsWith("ies")) {
      return new String[]{id};
    } else if (id.endsWith("is")) {
      return new String[]{id.substring(0, id.length() - 2) + "es"};
    } else if (id.endsWith("s")) {
      return new String[]{id + "es"};
    }
    return new String[]{id + "s"};
  }
}
