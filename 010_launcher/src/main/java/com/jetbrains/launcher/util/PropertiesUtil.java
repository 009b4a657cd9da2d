/*
 * Reads, writes and edits Java properties data. Loading and saving go through
 * java.util.Properties. doFixPropertyValues instead edits a file as text lines: each line is
 * parsed into a ParsedPropertyLine, and PropertiesProcessor (an OptionsProcessor) applies the
 * new-values map to those lines. The lines are then written back in ISO-8859-1. escapeKey,
 * escapeValue and unescape convert between raw text and the backslash-escaped form used in those
 * lines.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.Static;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesUtil {

  /**
   * Charset used to read and rewrite property files, the same encoding Properties.store uses for
   * byte streams.
   */
  @NotNull
  public static final String ISO_8859_1 = "ISO-8859-1";

  @Static
  @NotNull
  private static final Map<Character, Character> ourEscapeSymbols = new HashMap<Character, Character>() {
    {
      put('\t', 't');
      put('\f', 'f');
      put('\r', 'r');
      put('\n', 'n');
      put('\\', '\\');
      put(':', ':');
      put('=', '=');
      put('#', '#');
      put('!', '!');
    }
  };

  @Static
  @NotNull
  private static final Map<Character, Character> ourUnescapeSymbols = new HashMap<Character, Character>() {
    {
      put('t', '\t');
      put('f', '\f');
      put('r', '\r');
      put('n', '\n');
    }
  };

  public static void loadFromFile(@NotNull Properties properties, @NotNull File file) throws IOException {
    loadFromUrl(properties, file.toURI().toURL());
  }

  public static void loadFromUrl(@NotNull Properties properties, @NotNull URL url) throws IOException {
    InputStream is = null;
    // The finally block closes the stream even when load throws.
    try {
      is = new BufferedInputStream(FileUtil.openStream(url));
      properties.load(is);
    } finally {
      FileUtil.close(is);
    }
  }

  public static void saveToFile(@NotNull Properties properties, @NotNull File file) throws IOException {
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(file));
      properties.store(os, null);
    } finally {
      FileUtil.close(os);
    }
  }

  @Nullable
  public static String getProperty(@NotNull Properties properties, @NotNull String propertyKey) {
    String propertyValue = properties.getProperty(propertyKey);
    if (propertyValue == null) return null;
    propertyValue = propertyValue.trim();
    return propertyValue.length() == 0 ? null : propertyValue;
  }

  @NotNull
  public static Map<String, String> toMap(@NotNull final Properties properties) {
    return new HashMap<String, String>() {
      {
        // stringPropertyNames also includes keys from the defaults chain, and getProperty resolves
        // those defaults as well.
        for (String propertyName : properties.stringPropertyNames()) {
          put(propertyName, properties.getProperty(propertyName));
        }
      }
    };
  }

  public static void fixPropertyValues(@NotNull File file, @NotNull Map<String, String> newValues) throws IOException {
    doFixPropertyValues(file, newValues, false);
  }

  public static void fixCommentedPropertyValues(@NotNull File file, @NotNull Map<String, String> newValues) throws IOException {
    doFixPropertyValues(file, newValues, true);
  }

  private static void doFixPropertyValues(@NotNull File file, @NotNull Map<String, String> newValues, boolean fixCommentedValuesOnly)
      throws IOException {
    // The whole file is read and then fully rewritten.
    List<String> lines = FileUtil.readLines(file, ISO_8859_1);
    lines = doFixPropertyValues(lines, newValues, fixCommentedValuesOnly);
    FileUtil.writeLines(file, lines, ISO_8859_1);
  }

  @NotNull
  public static List<String> doFixPropertyValues(@NotNull List<String> lines, @NotNull Map<String, String> newValues,
                                                 boolean fixCommentedValuesOnly) {
    return new PropertiesProcessor(newValues, fixCommentedValuesOnly).processOptionLines(lines);
  }

  @Contract("null -> null; !null -> !null")
  public static String escapeKey(@Nullable String key) {
    return doEscape(key, true);
  }

  @Contract("null -> null; !null -> !null")
  public static String escapeValue(@Nullable String value) {
    return doEscape(value, false);
  }

  @Contract("null, _ -> null; !null, _ -> !null")
  private static String doEscape(@Nullable String str, boolean escapeAllSpaces) {
    if (str == null) return null;
    StringBuilder sb = new StringBuilder(str.length());
    boolean leadingSpace = true;
    for (int i = 0; i < str.length(); i++) {
      char symbol = str.charAt(i);
      // Only the backslash is added here; the space itself is appended below as a printable
      // character.
      if (symbol == ' ') {
        if (escapeAllSpaces || leadingSpace) {
          sb.append("\\");
        }
      } else {
        leadingSpace = false;
      }
      Character escapeSymbol = ourEscapeSymbols.get(symbol);
      if (escapeSymbol != null) {
        sb.append("\\").append(escapeSymbol);
      } else if (symbol >= 0x20 && symbol <= 0x7e) {
        sb.append(symbol);
      } else {
        appendUnicodeSymbol(sb, symbol);
      }
    }
    return sb.toString();
  }

  private static void appendUnicodeSymbol(@NotNull StringBuilder sb, char symbol) {
    sb.append("\\u");
    String hex = Integer.toHexString(symbol);
    int leadingZerosNeeded = 4 - hex.length();
    for (int i = 0; i < leadingZerosNeeded; i++) {
      sb.append('0');
    }
    sb.append(hex);
  }

  @NotNull
  public static String unescape(@NotNull String str) {
    // A '\n' sentinel after the last character lets the lookahead after a backslash read one slot
    // past the end without an index error.
    char[] chars = new char[str.length() + 1];
    str.getChars(0, str.length(), chars, 0);
    chars[str.length()] = '\n';
    StringBuilder sb = new StringBuilder(str.length());

    for (int i = 0; i < str.length(); i++) {
      char symbol = chars[i];
      if (symbol == '\\') {
        i++;
        symbol = chars[i];
        Character unescapeSymbol = ourUnescapeSymbols.get(symbol);
        if (unescapeSymbol != null) {
          symbol = unescapeSymbol;
        } else if (symbol == 'u') {
          // Decodes the four hex digits after 'u'; the i += 4 plus the loop's own increment moves
          // past them.
          symbol = unescapeUnicodeSymbol(chars, i + 1);
          i += 4;
        }
      }
      sb.append(symbol);
    }

    return sb.toString();
  }

  private static char unescapeUnicodeSymbol(char[] chars, int i) {
    String s = new String(chars, i, 4);
    return (char) Integer.parseInt(s, 16);
  }

  private static class PropertiesProcessor extends OptionsProcessor<String, ParsedPropertyLine, RuntimeException> {
    public PropertiesProcessor(@NotNull Map<String, String> newOptions, boolean fixCommentedOptionsOnly) {
      super(newOptions, fixCommentedOptionsOnly);
    }

    @NotNull
    @Override
    protected String getCommentPrefix() {
      return "#";
    }

    @Override
    @NotNull
    protected ParsedPropertyLine doParseLine(@NotNull String line, @NotNull String actualLine, boolean isCommented) {
      // Finds the first '=' not preceded by a backslash; only '=' counts as a separator. A line
      // with no such '=' gets a null key.
      int eqPos = -1;
      do {
        eqPos = actualLine.indexOf('=', eqPos + 1);
      } while (eqPos > 0 && actualLine.charAt(eqPos - 1) == '\\');
      // The key is kept trimmed and unescaped, the same form in which createLine receives keys.
      String key = eqPos == -1 ? null : PropertiesUtil.unescape(actualLine.substring(0, eqPos).trim());
      return new ParsedPropertyLine(line, key, isCommented);
    }

    @Override
    protected boolean isOptionToRemove(@Nullable String option) {
      // A null value in the new-values map marks a key for removal rather than replacement.
      return option == null;
    }

    @Override
    @NotNull
    protected ParsedPropertyLine createLine(@NotNull String key, @NotNull String option) {
      // Builds the line as escapeKey(key)=escapeValue(value); e.g. key "a b" with value "x" gives
      // "a\ b=x". The stored key stays unescaped.
      return new ParsedPropertyLine(escapeKey(key) + "=" + escapeValue(option), key, false);
    }

    @Override
    protected boolean addRemovingLines() {
      return false;
    }
  }

  private static class ParsedPropertyLine implements OptionsProcessor.ParsedLine<ParsedPropertyLine, String> {
    @NotNull
    private final String myRawLine;
    @Nullable
    private final String myKey;
    private final boolean myIsCommented;

    private ParsedPropertyLine(@NotNull String rawLine, @Nullable String key, boolean isCommented) {
      myRawLine = rawLine;
      myKey = key;
      myIsCommented = isCommented;
    }

    @Override
    public boolean isCommented() {
      return myIsCommented;
    }

    @Override
    public boolean isRemovingLine() {
      return false;
    }

    @Nullable
    @Override
    public String getKey() {
      return myKey;
    }

    @NotNull
    @Override
    public String getRawLine() {
      return myRawLine;
    }

    @NotNull
    @Override
    public ParsedPropertyLine commentOut() {
      // Returns the same instance when already commented, so repeated calls never stack '#'
      // prefixes.
      return myIsCommented ? this : new ParsedPropertyLine('#' + myRawLine, myKey, true);
    }

    @Override
    public boolean hasSameValue(@NotNull String value) {
      throw new UnsupportedOperationException();
    }
  }
}
