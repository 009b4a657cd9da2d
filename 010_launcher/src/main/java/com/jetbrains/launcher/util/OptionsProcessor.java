/*
 * Rewrites a list of option lines so that they match a map of desired options and returns the new
 * raw lines. Each line is parsed by a subclass into a ParsedLine after any comment prefixes are
 * stripped. The lines are then walked from last to first, so the last occurrence of an option is
 * the one rewritten and a set of visited names blocks duplicates. Options never seen in the lines
 * are appended at the end, unless only commented lines are being fixed.
 */
package com.jetbrains.launcher.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OptionsProcessor<Opt, PLine extends OptionsProcessor.ParsedLine<PLine, Opt>, E extends Throwable> {
  /**
   * A key maps to the value to write, or to a value that isOptionToRemove accepts, including null.
   */
  private final @NotNull Map<String, Opt> myNewOptions;
  private final boolean myFixCommentedOptionsOnly;

  public OptionsProcessor(@NotNull Map<String, Opt> newOptions, boolean fixCommentedOptionsOnly) {
    myNewOptions = newOptions;
    myFixCommentedOptionsOnly = fixCommentedOptionsOnly;
  }

  /**
   * Walking backwards means the first name added to visitedOptions is the option's last occurrence
   * in the file.
   */
  public @NotNull List<String> processOptionLines(@NotNull List<String> lines) throws E {
    Set<String> visitedOptions = new HashSet<>();

    List<PLine> parsedLines = parseLines(lines);

    for (int i = parsedLines.size() - 1; i >= 0; i--) {
      PLine line = parsedLines.get(i);

      String name = line.getKey();
      if (name == null) continue;

      if (!myNewOptions.containsKey(name)) continue;
      Opt option = myNewOptions.get(name);

      if (myFixCommentedOptionsOnly) {
        if (!isOptionToRemove(option) && line.isCommented() && !line.isRemovingLine()) {
          // In this mode only commented, non-removing lines of options being set are regenerated.
          // They stay commented out, and every other line is left untouched.
          parsedLines.set(i, createLine(name, option).commentOut());
        }
      }
      else if (isOptionToRemove(option)) {
        if (line.isRemovingLine()) {
          // Only the last removing line with a matching value is kept, rewritten by createLine.
          // Earlier duplicates and lines with other values fall through and are commented out.
          if (line.hasSameValue(option)) {
            if (visitedOptions.add(name)) {
              parsedLines.set(i, createLine(name, option));
              continue;
            }
          }

          parsedLines.set(i, line.commentOut());
        }
        else {
          parsedLines.set(i, line.commentOut());

          if (addRemovingLines()) {
            if (visitedOptions.add(name)) {
              // Inserting right after index i touches only entries already processed, so the
              // descending loop is unaffected. For example, "-Xmx" at index 3 gets its removing
              // line at 4.
              parsedLines.add(i + 1, createLine(name, option));
            }
          }
        }
      }
      else {
        if (line.isRemovingLine()) {
          // A removing line that comes after the option's last setting line, or with no setting
          // line at all, is commented out. One that comes before a later setting line is left as
          // it is.
          if (!visitedOptions.contains(name)) {
            parsedLines.set(i, line.commentOut());
          }
        }
        else {
          // A commented line counts too, so the last occurrence is replaced by an uncommented
          // createLine result. Earlier occurrences stay unchanged.
          if (visitedOptions.add(name)) {
            parsedLines.set(i, createLine(name, option));
          }
        }
      }
    }

    if (!myFixCommentedOptionsOnly) {
      // add options not defined as lines
      for (Map.Entry<String, Opt> entry : myNewOptions.entrySet()) {
        String name = entry.getKey();
        if (visitedOptions.add(name)) {
          Opt option = entry.getValue();
          // Null values mean removal and have no line to write, so nothing is appended for them.
          if (option != null) {
            parsedLines.add(createLine(name, option));
          }
        }
      }
    }

    return getRawLines(parsedLines);
  }

  private @NotNull List<PLine> parseLines(@NotNull List<String> lines) throws E {
    List<PLine> parsedLines = new ArrayList<>(lines.size());
    for (String line : lines) {
      parsedLines.add(parseLine(line));
    }
    return parsedLines;
  }

  private @NotNull PLine parseLine(@NotNull String line) throws E {
    String commentPrefix = getCommentPrefix();

    String actualLine = line.trim();

    boolean isCommented = false;
    // Repeated prefixes are all stripped. With prefix "#", the line "## -Xmx2g" becomes "-Xmx2g"
    // and is flagged as commented. The untouched raw line is still passed on.
    while (actualLine.startsWith(commentPrefix)) {
      isCommented = true;
      actualLine = actualLine.substring(commentPrefix.length()).trim();
    }

    return doParseLine(line, actualLine, isCommented);
  }

  protected abstract @NotNull String getCommentPrefix();

  protected abstract @NotNull PLine doParseLine(@NotNull String rawLine, @NotNull String trimmedLine, boolean isCommented) throws E;


  /**
   * The contract requires null to count as a removal, which the main loop and the append step rely
   * on.
   */
  @Contract("null -> true")
  protected abstract boolean isOptionToRemove(@Nullable Opt option);

  protected abstract @NotNull PLine createLine(@NotNull String name, @NotNull Opt option);

  protected abstract boolean addRemovingLines();

  private @NotNull List<String> getRawLines(@NotNull List<PLine> parsedLines) {
    List<String> lines = new ArrayList<>(parsedLines.size());
    for (PLine parsedLine : parsedLines) {
      lines.add(parsedLine.getRawLine());
    }
    return lines;
  }


  /**
   * The self-referential T lets commentOut return the subclass's own line type, so results fit
   * back into the list of PLine.
   */
  public interface ParsedLine<T extends ParsedLine<T, Opt>, Opt> {
    boolean isCommented();

    boolean isRemovingLine();

    @Nullable
    String getKey();

    @NotNull
    String getRawLine();

    @NotNull
    T commentOut();

    boolean hasSameValue(@NotNull Opt option);
  }
}
