/*
 * Parses launcher arguments in one pass into a log level, a no-browser flag, an ordered property
 * map and two JVM option lists. toApplicationArguments turns the first two back into flags. parse
 * fills a fresh instance, and the getters return the live collections, so callers share the parsed
 * state and can change it.
 */
package com.jetbrains.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Arguments of a launcher command, as the bundle jar passes them:
 * <ul>
 * <li>--debug, --quiet (log level), --no-browser;</li>
 * <li>--&lt;name&gt;=&lt;value&gt; or --&lt;name&gt; &lt;value&gt;: bundle properties;</li>
 * <li>-J&lt;option&gt;: JVM option of the application process, kept in conf/&lt;app&gt;.jvmoptions;</li>
 * <li>--J&lt;option&gt;: JVM option for the current run only.</li>
 * </ul>
 */
public class LauncherArguments {
  @NotNull
  private LogLevel myLogLevel = LogLevel.INFO;
  private boolean myNoBrowser = false;
  @NotNull
  private final Map<String, String> myProperties = new LinkedHashMap<String, String>();
  @NotNull
  private final List<String> myPersistentJvmOptions = new ArrayList<String>();
  @NotNull
  private final List<String> myOneTimeJvmOptions = new ArrayList<String>();

  /**
   * @throws IllegalArgumentException for an argument that is none of the above
   */
  @NotNull
  public static LauncherArguments parse(@NotNull List<String> args) {
    LauncherArguments result = new LauncherArguments();
    // The index also moves inside the loop when a property takes its value from the next argument.
    for (int i = 0; i < args.size(); i++) {
      String arg = args.get(i);
      // Later flags win, so "--debug --quiet" ends at ERROR.
      if (arg.equals("--debug")) {
        result.myLogLevel = LogLevel.DEBUG;
      }
      else if (arg.equals("--quiet")) {
        result.myLogLevel = LogLevel.ERROR;
      }
      else if (arg.equals("--no-browser")) {
        result.myNoBrowser = true;
      }
      else if (arg.equals("--launcher")) {
        // Rejected here, before the generic "--" branch below would read it as a property.
        throw new IllegalArgumentException("Flag --launcher is not supported by this launcher");
      }
      else if (arg.startsWith("--J")) {
        // "--J-Xmx512m" gives the one-time option "-Xmx512m". This test must stay ahead of the
        // generic "--" branch.
        result.myOneTimeJvmOptions.add(checkJvmOption(arg, arg.substring("--J".length())));
      }
      else if (arg.startsWith("-J")) {
        result.myPersistentJvmOptions.add(checkJvmOption(arg, arg.substring("-J".length())));
      }
      else if (arg.startsWith("--") && arg.length() > 2) {
        int eqPos = arg.indexOf('=');
        if (eqPos != -1) {
          // Splits at the first '=', so "--a=b=c" stores a -> "b=c" and "--a=" stores an empty
          // value. A repeated name overwrites the value but keeps its first position.
          result.myProperties.put(arg.substring(2, eqPos), arg.substring(eqPos + 1));
        }
        else if (i + 1 < args.size()) {
          // "--listen-port 8080" consumes the next argument as the value, whatever it is, even
          // "--debug".
          result.myProperties.put(arg.substring(2), args.get(++i));
        }
        else {
          throw new IllegalArgumentException("No value is specified for " + arg);
        }
      }
      else {
        throw new IllegalArgumentException("Unknown argument " + arg);
      }
    }
    return result;
  }

  @NotNull
  private static String checkJvmOption(@NotNull String arg, @NotNull String option) {
    // "-JXmx1g" yields "Xmx1g" and a bare "-J" yields "", so both are rejected. The message quotes
    // the whole argument.
    if (!option.startsWith("-")) {
      throw new IllegalArgumentException("Invalid JVM option " + arg);
    }
    return option;
  }

  @NotNull
  public LogLevel getLogLevel() {
    return myLogLevel;
  }

  public boolean isNoBrowser() {
    return myNoBrowser;
  }

  @NotNull
  public Map<String, String> getProperties() {
    return myProperties;
  }

  @Nullable
  public String getProperty(@NotNull String name) {
    return myProperties.get(name);
  }

  @NotNull
  public List<String> getPersistentJvmOptions() {
    return myPersistentJvmOptions;
  }

  @NotNull
  public List<String> getOneTimeJvmOptions() {
    return myOneTimeJvmOptions;
  }

  /**
   * The arguments the application process understands.
   */
  @NotNull
  public List<String> toApplicationArguments() {
    List<String> result = new ArrayList<String>();
    // INFO adds nothing. Properties and JVM options are not passed on.
    if (myLogLevel == LogLevel.DEBUG) result.add("--debug");
    if (myLogLevel == LogLevel.ERROR) result.add("--quiet");
    if (myNoBrowser) result.add("--no-browser");
    return result;
  }
}
