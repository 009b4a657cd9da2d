package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.Iterator;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.lexer.WordsIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTrees;

/**
 * Lookups of the keyword values installed in the prefix trees, and the names of the text index
 * fields that the text search keywords search in.
 */
public class FieldValueUtil {
  private static final String SUMMARY_FIELD = "summary";
  private static final String DESCRIPTION_FIELD = "description";

  private FieldValueUtil() {
  }

  /**
   * The text index field of an issue's summary (see IssueTextProvider).
   */
  public static String getSummaryField() {
    return SUMMARY_FIELD;
  }

  /**
   * The text index field of an issue's description (see IssueTextProvider).
   */
  public static String getDescriptionField() {
    return DESCRIPTION_FIELD;
  }

  /**
   * The value installed in the tree treeName under exactly the key, that is of valueClass and
   * stands for value; null when the tree, the key or such a value is missing. Keys are walked
   * tokenized the way PrefixTreeInstaller adds them.
   */
  @SuppressWarnings("unchecked")
  public static <T> IFieldValue<T> findKeyWord(IPrefixTrees prefixTrees, final Class<?> valueClass, final String key, String treeName, final T value) {
    if (key == null || key.length() == 0 || !prefixTrees.hasTree(treeName)) {
      return null;
    }
    return prefixTrees.read(treeName, new _FunctionTypes._return_P1_E0<IFieldValue<T>, PrefixIterable>() {
      public IFieldValue<T> invoke(PrefixIterable tree) {
        if (tree == null) {
          return null;
        }
        List<Word> words = Tokenizer.toWords(key, true, false);
        PrefixIterator<Object> iterator = tree.prefixIterator();
        if (!iterator.move(new WordsIterable(words, 0, words.size() - 1))) {
          return null;
        }
        Iterator<Object> found = iterator.getValues(new IPredicate<Object>() {
          public boolean matches(Object candidate) {
            if (!valueClass.isInstance(candidate) || !(candidate instanceof IFieldValue)) {
              return false;
            }
            Object candidateValue = ((IFieldValue<?>) candidate).getFieldValue();
            return candidateValue == null ? value == null : candidateValue.equals(value);
          }
        }).iterator();
        return found.hasNext() ? (IFieldValue<T>) found.next() : null;
      }
    });
  }
}
