/*
 * Validates string properties of persisted entities and rewrites path-like strings. Each assert
 * method reads the named property through PrimitiveAssociationSemantics and throws
 * ConstraintsValidationException wrapping a BadCharsException or BadNameException when the value
 * breaks its rule. The unforbidPath overloads instead rewrite offending characters so that a
 * string can pass these checks.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class Constraints {

  public final static String FORBIDDEN_PATH_CHARS = "</>";

  /**
   * Builds one underscore per character of FORBIDDEN_PATH_CHARS, giving "___", so its length
   * matches the search set that replaceChars needs.
   */
  public final static String FORBIDDEN_PATH_CHARS_REPLACEMENT = IterableUtils.join(
    Sequence.fromIterable(ArrayUtils.fromCharacterArray(FORBIDDEN_PATH_CHARS.toCharArray())).select(new ISelector<Character, String>() {
      @Override
      public String select(Character it) {
        return "_";
      }
    }), "");

  public Constraints() {
  }

  public static void assertNoBadChars(Entity entity, String propertyName, String displayPropertyName, String restrictedChars) {
    // A null value passes this check, because StringUtils.containsNone returns true for a null
    // string.
    String name = (String) PrimitiveAssociationSemantics.get(entity, propertyName, null, String.class);
    if (!(Constraints.nameContainsNoBadChars(name, restrictedChars))) {
      // The entity is cast to TransientEntity, so callers must pass an entity of that type.
      throw new ConstraintsValidationException(new BadCharsException(((TransientEntity)entity), propertyName, displayPropertyName, restrictedChars));
    }
  }

  public static boolean nameContainsNoBadChars(String name, String restrictedChars) {
    return org.apache.commons.lang.StringUtils.containsNone(name, restrictedChars);
  }

  public static void assertNoForbiddenPathChars(Entity entity, String propertyName, String displayPropertyName) {
    Constraints.assertNoBadChars(entity, propertyName, displayPropertyName, FORBIDDEN_PATH_CHARS);
    String propertyValue = (String) PrimitiveAssociationSemantics.get(entity, propertyName, null, String.class);
    // Besides the three characters, the exact names "." and ".." are rejected; a null value
    // matches neither and passes.
    if (Constraints.isEqualToDotDot(propertyValue, "..") || Constraints.isEqualToDot(propertyValue, ".")) {
      throw new ConstraintsValidationException(new BadNameException(((TransientEntity)entity), propertyName, displayPropertyName, "..", "."));
    }
  }

  public static String unforbidPath(String toBeUnforbidden) {
    // Maps the characters by position, so "a<b/c" becomes "a_b_c".
    return org.apache.commons.lang.StringUtils.replaceChars(toBeUnforbidden, FORBIDDEN_PATH_CHARS, FORBIDDEN_PATH_CHARS_REPLACEMENT);
  }

  /**
   * Each character in forbiddenChars is replaced by the substitution character.
   */
  public static String unforbidPath(String toBeUnforbidden, String forbiddenChars, final char substitution) {
    return org.apache.commons.lang.StringUtils.replaceChars(toBeUnforbidden, forbiddenChars,
      IterableUtils.join(Sequence.fromIterable(ArrayUtils.fromCharacterArray(forbiddenChars.toCharArray())).select(new ISelector<Character, String>() {
        @Override
        public String select(Character it) {
          return String.valueOf(substitution);
        }
      }), ""));
  }

  public static void assertNameIsOk(Entity entity, String propertyName, String displayPropertyName, String ... restrictedNames) {
    // No restricted names means nothing to check, and the property is not read.
    if (restrictedNames == null || restrictedNames.length == 0) {
      return;
    }
    String propertyValue = (String) PrimitiveAssociationSemantics.get(entity, propertyName, null, String.class);
    // Null and empty values are accepted without comparison.
    if (propertyValue != null && propertyValue.length() != 0) {
      for (int i = 0; i < restrictedNames.length; i++) {
        // Matching ignores case, so with restricted name "admin" the value "Admin" is rejected.
        if (restrictedNames[i].equalsIgnoreCase(propertyValue)) {
          throw new ConstraintsValidationException(new BadNameException(((TransientEntity)entity), propertyName, displayPropertyName, restrictedNames[i]));
        }
      }
    }
  }

  private static boolean isEqualToDotDot(Object a, Object b) {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isEqualToDot(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
