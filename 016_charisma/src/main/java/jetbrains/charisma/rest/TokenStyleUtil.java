/*
 * Maps command cells and parser suggestions to style names: keyword, field or error, or null when
 * the type has no style.
 */
package jetbrains.charisma.rest;

import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.parser.SuggestionType;

public class TokenStyleUtil {

  public static String getStyle(ICell cell) {
    // 2 is a field cell, 3 an error cell
    switch (cell.getType()) {
      case 2:
        return "field";
      case 3:
        return "error";
    }
    return null;
  }

  /**
   * Category values and command types share the field style, while only category names get
   * keyword. Any type not listed here returns null.
   */
  public static String getStyle(jetbrains.mps.parser.runtime.base.SuggestItem si) {
    int type = si.getSuggestionType();
    if (type == SuggestionType.CATEGORY_NAME.type) {
      return "keyword";
    }
    if (type == SuggestionType.CATEGORY_VALUE.type) {
      return "field";
    }
    if (type == SuggestionType.COMMAND_TYPE.type) {
      return "field";
    }
    if (type == SuggestionType.ERROR.type) {
      return "error";
    }
    return null;
  }

}
