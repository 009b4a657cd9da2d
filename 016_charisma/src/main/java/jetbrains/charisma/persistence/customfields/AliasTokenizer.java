package jetbrains.charisma.persistence.customfields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;

/**
 * Tokenizes a comma separated line of field aliases.
 */
@SuppressWarnings("UnusedDeclaration")
public class AliasTokenizer implements Iterable<String> {
  public static final String DELIMITER = ",";
  /**
   * Returned for empty or invalid input, so iteration yields nothing instead of failing.
   */
  private static final Iterator<String> EMPTY_ITERATOR = new Iterator<String>() {
    public boolean hasNext() {
      return false;
    }

    public String next() {
      return null;
    }

    public void remove() {
      // do nothing
    }
  };
  /**
   * Matches any token containing at least one punctuation character. For example, "due-date" is
   * rejected and "due date" is accepted.
   */
  private static Pattern PUNCTUATION_PATTERN = Pattern.compile("(?:.*\\p{Punct})+.*", 0);

  private List<String> tokens = null;
  private String internalValue = null;

  public AliasTokenizer() {
    setValue(null);
  }

  public AliasTokenizer(String input) {
    setValue(input);
  }

  public Iterator<String> iterator() {
    return isValid() && tokens != null ? tokens.iterator() : EMPTY_ITERATOR;
  }

  /**
   * Checks that aliases input is well formed:
   * <ul>
   * <li>do not begin with delimiter
   * <li>do not contain blank tokens
   * <li>do not contain tokens with punctuation characters
   * </ul>
   *
   * @return true if the input is empty or well formed
   */
  public boolean isValid() {

    // Tokens are cached only on success, so invalid input is re-parsed on every call.
    if (tokens == null) {

      if (isEmpty(getValue())) {

        return true;
      }

      // StringTokenizer drops empty tokens, so only a leading delimiter is caught here. "a,,b" and
      // "a," still pass.
      if (getValue().startsWith(DELIMITER)) {

        return false;
      }

      List<String> token = new ArrayList<String>();
      StringTokenizer tokenizer = new StringTokenizer(getValue(), DELIMITER, false);

      String tk = null;

      while (tokenizer.hasMoreTokens()) {

        tk = trim(tokenizer.nextToken());

        // A whitespace-only token trims to "" and is rejected. Example: "a, ,b".
        if (tk == null || tk.length() == 0 || PUNCTUATION_PATTERN.matcher(tk).matches()) {

          return false;
        }

        token.add(tk);
      }

      if (tk == null) {

        return false;
      }

      tokens = token;
    }

    return true;
  }

  /**
   * Converts each alias to its internal representation.
   *
   * @param beginOrdinal ordinal of first alias
   * @return iterable of <code> FieldAlias</code>
   */
  public Iterable<FieldAlias> toFieldAliases(int beginOrdinal) {
    List<FieldAlias> aliases = new ArrayList<FieldAlias>();

    for (String alias : this) {
      // Ordinals are consecutive. With beginOrdinal 5, "a, b" gives a=5 and b=6.
      aliases.add(new FieldAlias(beginOrdinal++, alias, false, true, false, false, true, new AliasFlag[0]));
    }

    return aliases;
  }

  public String getValue() {
    return internalValue;
  }

  public void setValue(String value) {
    // Clears the cache so the next isValid re-parses the new value.
    this.tokens = null;
    this.internalValue = value;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static String trim(String str) {
    return str == null ? null : str.trim();
  }
}
