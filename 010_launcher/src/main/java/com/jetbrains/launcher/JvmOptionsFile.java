package com.jetbrains.launcher;

import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.OptionsProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The persistent JVM options of the application process: conf/&lt;app&gt;.jvmoptions, one option
 * a line, '#' starts a comment. The first configure copies it from launcher/conf.
 */
public class JvmOptionsFile {
  @NotNull
  public static final String FILE_NAME_SUFFIX = ".jvmoptions";

  @NotNull
  private final File myFile;

  public JvmOptionsFile(@NotNull AppConfigFilesEx appFiles) {
    myFile = appFiles.getAppConfigFile(FILE_NAME_SUFFIX);
  }

  @NotNull
  public File getFile() {
    return myFile;
  }

  /**
   * Creates the file from the default of launcher/conf (or the launcher jars) unless it exists;
   * without a default it starts empty.
   */
  public void createIfMissing(@NotNull AppFixedFilesImpl fixedFiles) throws IOException {
    if (myFile.isFile()) return;
    Resource defaults = fixedFiles.resolveLauncherAppConfigFile(FILE_NAME_SUFFIX);
    FileUtil.mkdirs(myFile.getParentFile());
    if (defaults.exists()) {
      FileUtil.copy(defaults.getURL(), myFile);
    }
    else {
      FileUtil.writeLines(myFile, new ArrayList<String>());
    }
  }

  /**
   * The options in file order; comments and blank lines are skipped.
   */
  @NotNull
  public List<String> read() throws IOException {
    List<String> result = new ArrayList<String>();
    for (String line : FileUtil.readLines(myFile)) {
      String option = line.trim();
      if (option.isEmpty() || option.startsWith("#")) continue;
      result.add(option);
    }
    return result;
  }

  /**
   * Sets the options in the file: an option replaces the line of the same option (same -D name,
   * same -Xmx/-Xms/-Xss/-Xmn kind, same -XX name, or the same text), other lines are kept, new
   * options are appended.
   */
  public void addOptions(@NotNull List<String> options) throws IOException {
    Map<String, String> newOptions = new LinkedHashMap<String, String>();
    for (String option : options) {
      newOptions.put(getOptionKey(option), option);
    }
    List<String> lines = new JvmOptionsProcessor(newOptions).processOptionLines(FileUtil.readLines(myFile));
    FileUtil.writeLines(myFile, lines);
  }

  /**
   * What makes two options the same option: "-Dname=1" and "-Dname=2" share "-Dname",
   * "-Xmx1g" and "-Xmx2g" share "-Xmx", "-XX:+UseG1GC" and "-XX:-UseG1GC" share "-XX:UseG1GC".
   */
  @NotNull
  static String getOptionKey(@NotNull String option) {
    if (option.startsWith("-D")) {
      int eqPos = option.indexOf('=');
      return eqPos == -1 ? option : option.substring(0, eqPos);
    }
    for (String prefix : new String[]{"-Xmx", "-Xms", "-Xss", "-Xmn"}) {
      if (option.startsWith(prefix)) return prefix;
    }
    if (option.startsWith("-XX:")) {
      String name = option.substring("-XX:".length());
      if (name.startsWith("+") || name.startsWith("-")) {
        name = name.substring(1);
      }
      int eqPos = name.indexOf('=');
      return "-XX:" + (eqPos == -1 ? name : name.substring(0, eqPos));
    }
    return option;
  }

  private static class JvmOptionsProcessor extends OptionsProcessor<String, JvmOptionLine, RuntimeException> {
    JvmOptionsProcessor(@NotNull Map<String, String> newOptions) {
      super(newOptions, false);
    }

    @NotNull
    @Override
    protected String getCommentPrefix() {
      return "#";
    }

    @NotNull
    @Override
    protected JvmOptionLine doParseLine(@NotNull String rawLine, @NotNull String trimmedLine, boolean isCommented) {
      // A comment that is prose rather than a commented-out option has no key.
      String key = trimmedLine.startsWith("-") && !trimmedLine.contains(" ") ? getOptionKey(trimmedLine) : null;
      return new JvmOptionLine(rawLine, key, isCommented);
    }

    @Override
    protected boolean isOptionToRemove(@Nullable String option) {
      return option == null;
    }

    @NotNull
    @Override
    protected JvmOptionLine createLine(@NotNull String name, @NotNull String option) {
      return new JvmOptionLine(option, name, false);
    }

    @Override
    protected boolean addRemovingLines() {
      return false;
    }
  }

  private static class JvmOptionLine implements OptionsProcessor.ParsedLine<JvmOptionLine, String> {
    @NotNull
    private final String myRawLine;
    @Nullable
    private final String myKey;
    private final boolean myCommented;

    JvmOptionLine(@NotNull String rawLine, @Nullable String key, boolean commented) {
      myRawLine = rawLine;
      myKey = key;
      myCommented = commented;
    }

    @Override
    public boolean isCommented() {
      return myCommented;
    }

    @Override
    public boolean isRemovingLine() {
      return false;
    }

    @Nullable
    @Override
    public String getKey() {
      // A commented-out option is kept as a comment and never replaced.
      return myCommented ? null : myKey;
    }

    @NotNull
    @Override
    public String getRawLine() {
      return myRawLine;
    }

    @NotNull
    @Override
    public JvmOptionLine commentOut() {
      return myCommented ? this : new JvmOptionLine("#" + myRawLine, myKey, true);
    }

    @Override
    public boolean hasSameValue(@NotNull String option) {
      return myRawLine.trim().equals(option);
    }
  }
}
