/*
 * Passes JVM system properties between processes through one environment variable, and splits
 * command-line strings into arguments. executeJava writes a map into JL_JAVA_PROPERTIES as
 * space-separated -Dkey=value options, quoting any that contain whitespace. setSystemProperties
 * reverses this: it splits the variable with parseCommandLine, reads each option with
 * parseSystemProperty and applies the result with System.setProperty. The tokenizer and the
 * whitespace check share findNext with small character predicates, and no state is kept between
 * calls.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.ProcessEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CmdUtil {
  /**
   * Quote used by wrap and unwrap; buildSystemPropertiesString also checks for it to decide when
   * to fall back to single quotes.
   */
  private static final @NotNull String WRAPPING_SYMBOL = "\"";

  /**
   * will set system properties specified in the {@link #JAVA_PROPERTIES_ENV} environment variable
   */
  public static void setSystemProperties() {
    // An option with no '=' is set to the empty string, and an absent variable sets nothing.
    for (Map.Entry<String, String> property : getSpecifiedEnvSystemProperties().entrySet()) {
      System.setProperty(property.getKey(), property.getValue());
    }
  }

  /**
   * Starts the given java command line in workDir with the launcher's own environment, passing
   * envSystemProperties in the {@link #JAVA_PROPERTIES_ENV} environment variable.
   */
  public static @NotNull Process executeJava(@NotNull File workDir, @NotNull List<String> cmdLine, @NotNull Map<String, String> envSystemProperties) throws IOException {
    ProcessBuilder processBuilder = new ProcessBuilder(cmdLine).directory(workDir);
    processBuilder.environment().putAll(ProcessEnvironment.getOwn());
    // Put after the copied environment, so an inherited value of the same variable is replaced
    // rather than passed on to the child.
    processBuilder.environment().put(JAVA_PROPERTIES_ENV, buildSystemPropertiesString(envSystemProperties));
    return processBuilder.start();
  }

  public static @NotNull String buildSystemPropertiesString(@NotNull Map<String, String> systemProperties) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> property : systemProperties.entrySet()) {
      String param = createSystemPropertyJvmOption(property);
      if (hasWhitespace(param)) {
        // Double quotes are the default, but an option that already contains one is wrapped in
        // single quotes, because parseCommandLine ends a quoted token at the first repeat of its
        // opening quote. Example: key p with value "a b" becomes "-Dp=a b" in double quotes.
        char quote = param.contains(WRAPPING_SYMBOL) ? '\'' : '"';
        param = quote + param + quote;
      }

      StringUtil.append(sb, " ", param);
    }

    return sb.toString();
  }

  public static @NotNull String createSystemPropertyJvmOption(@NotNull Map.Entry<String, String> property) {
    return "-D" + property.getKey() + "=" + property.getValue();
  }

  private static boolean hasWhitespace(@NotNull String param) {
    int len = param.length();
    // findNext returns len when nothing matches, so a smaller index means whitespace was found; an
    // empty string gives 0 < 0, which is false.
    return findNext(param, 0, len, isWhitespace()) < len;
  }

  public static @NotNull String wrap(@NotNull String line) {
    return hasWhitespace(line) ? WRAPPING_SYMBOL + line + WRAPPING_SYMBOL : line;
  }

  public static @NotNull String unwrap(@NotNull String line) {
    // The length check leaves a lone quote character unchanged; without it both quote tests pass
    // and substring(1, 0) would throw.
    return line.startsWith(WRAPPING_SYMBOL) && line.endsWith(WRAPPING_SYMBOL) && line.length() > 1 ? line.substring(1, line.length() - 1) : line;
  }

  public static final @NotNull String JAVA_PROPERTIES_ENV = "JL_JAVA_PROPERTIES";

  public static @NotNull Map<String, String> getSpecifiedEnvSystemProperties() {
    return getSystemProperties(JAVA_PROPERTIES_ENV);
  }

  private static @NotNull Map<String, String> getSystemProperties(@NotNull String propertiesEnvVariable) {
    String propertiesString = ProcessEnvironment.get(propertiesEnvVariable);
    if (propertiesString == null)
      return Collections.emptyMap();

    return parseSystemProperties(parseCommandLine(propertiesString));
  }

  private static @NotNull Map<String, String> parseSystemProperties(@NotNull List<String> params) {
    Map<String, String> result = new HashMap<String, String>();
    for (String param : params) {
      SystemProperty systemProperty = parseSystemProperty(param);
      // Tokens without a -D, *D or +D prefix are dropped, a repeated name keeps its later value,
      // and a missing value is stored as "".
      if (systemProperty != null)
        result.put(systemProperty.getName(), systemProperty.getNotNullValue());
    }

    return result;
  }

  /**
   * @param jvmOption jvm option
   * @return SystemProperty if option specifies property like <code>-Dkey=[value]</code>
   * <code>*Dkey=[value]</code> or <code>+Dkey=[value]</code>
   */
  public static @Nullable SystemProperty parseSystemProperty(@NotNull String jvmOption) {
    if (!jvmOption.startsWith("-D") && !jvmOption.startsWith("*D") && !jvmOption.startsWith("+D"))
      return null;

    // The first '=' splits name from value, so "-Dx=a=b" gives name "x" and value "a=b"; none of
    // the prefixes contain '=', so the search never stops inside them.
    int eqPos = jvmOption.indexOf('=');
    if (eqPos == -1)
      return new SystemProperty(jvmOption.substring(2), null);

    return new SystemProperty(jvmOption.substring(2, eqPos), jvmOption.substring(eqPos + 1));
  }

  public static @NotNull List<String> parseCommandLine(@NotNull String cmdLine) {
    return parseCommandLine(cmdLine, true);
  }

  /**
   * Cross-platform split of command-line string to separate arguments.<br>
   * @return first item in the returning list is a executable path
   */
  public static @NotNull List<String> parseCommandLine(@NotNull String cmdLine, boolean parseArguments) {
    List<String> result = new ArrayList<String>();

    int len = cmdLine.length();
    int i = 0;
    while (i < len) {
      while (i < len && Character.isWhitespace(cmdLine.charAt(i)))
        i++;

      if (i == len)
        break;

      int index;
      int next;
      char symbol = cmdLine.charAt(i);
      if (symbol == '"' || symbol == '\'') {
        index = i + 1;
        // If the closing quote is missing, findNext returns len and the token runs to the end of
        // the string without its opening quote.
        next = findNext(cmdLine, index, len, equals(symbol));
        // Steps past the closing quote or the separating whitespace; this may pass len, which only
        // ends the loop.
        i = next + 1;
      } else {
        index = i;
        next = findNext(cmdLine, index, len, isWhitespace());
        i = next + 1;
      }

      // Example: `-Da=1 "-Db=x y"` yields "-Da=1" and "-Db=x y", matching what
      // buildSystemPropertiesString writes.
      result.add(cmdLine.substring(index, next));
      if (parseArguments)
        continue;

      // With parseArguments false, only the first token is split off and the rest is returned
      // trimmed as one item, so `java -cp x Main` gives "java" and "-cp x Main".
      if (i < len) {
        String args = cmdLine.substring(i).trim();
        if (!StringUtil.isEmpty(args))
          result.add(args);
      }

      break;
    }

    return result;
  }


  // a backslash is an ordinary symbol, so a value may end in one (e.g. a directory path)
  private static int findNext(@NotNull String str, int start, int end, @NotNull SymbolPredicate predicate) {
    // Returns the first index in [start, end) whose character matches, or end when none does; a
    // start at or past end is returned as is.
    int i = start;
    while (i < end) {
      char symbol = str.charAt(i);
      if (predicate.value(symbol))
        break;

      if (++i == end)
        break;
    }

    return i;
  }

  /**
   * Matches one given character and is used to find the quote that closes a quoted token.
   */
  private static @NotNull SymbolPredicate equals(final char symbol) {
    return new SymbolPredicate() {
      public boolean value(char thatSymbol) {
        return thatSymbol == symbol;
      }
    };
  }

  private static @NotNull SymbolPredicate isWhitespace() {
    return new SymbolPredicate() {
      public boolean value(char symbol) {
        return Character.isWhitespace(symbol);
      }
    };
  }

  private interface SymbolPredicate {
    boolean value(char symbol);
  }

  /**
   * Holds the name and optional value of one -D style option; getNotNullValue maps a missing value
   * to "".
   */
  public static class SystemProperty {
    private final @NotNull String myName;
    private final @Nullable String myValue;

    public SystemProperty(@NotNull String name, @Nullable String value) {
      myName = name;
      myValue = value;
    }

    public @NotNull String getName() {
      return myName;
    }

    public @Nullable String getValue() {
      return myValue;
    }

    public @NotNull String getNotNullValue() {
      return myValue == null ? "" : myValue;
    }
  }
}
