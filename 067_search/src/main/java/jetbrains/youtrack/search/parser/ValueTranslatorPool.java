/*
 * Asks a configured sequence of translators, in order, to convert a value between two locales, and
 * returns the first non-null answer.
 */
package jetbrains.youtrack.search.parser;

import java.util.Locale;

import jetbrains.charisma.smartui.parser.search.ValueTranslator;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.l10n.TranslatableEnum;

import org.jetbrains.annotations.Nullable;

public class ValueTranslatorPool {

  private Iterable<ValueTranslator> translators;
  
  @Nullable
  public String translateValue(Object o, String value, Locale localeFrom, Locale localeTo, Iterable<TranslatableEnum> translatableEnums) {
    String translate = null;
    // The first translator that answers wins, so the order of the iterable passed to
    // setTranslators decides priority; null means no translator could convert the value.
    for (ValueTranslator translator : Sequence.fromIterable(translators)) {
      translate = translator.translateValue(o, value, localeFrom, localeTo, translatableEnums);
      if (translate != null) {
        break;
      }
    }
    return translate;
  }
  
  public void setTranslators(Iterable<ValueTranslator> translators) {
    this.translators = translators;
  }
}
