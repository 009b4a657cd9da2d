package jetbrains.charisma.smartui.keyword;

import java.util.Locale;

import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;

/**
 * The aliases of the predefined search fields (bean "predefinedFieldAliasesHolder"), as the
 * localized messages list them.
 */
public interface IPredefinedFieldAliasesHolder {
  /**
   * The aliases of a predefined field as the messages of the locale give them.
   */
  Iterable<FieldAlias> getFieldAliasesInLocale(IField field, Locale locale);

  /**
   * Reads an alias list: entries separated by '|', each "alias:flags"; the entry's index is the
   * alias ordinal.
   */
  Iterable<FieldAlias> parse(String aliasesString);
}
