// Stand-in for the MPS internationalization runtime (jetbrains.mps.internationalization.runtime),
// written from the project's callers.
package jetbrains.mps.internationalization.runtime;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A message text split into literal text and placeholders. A placeholder is "{0}" (argument 0),
 * "{name}" or either of them with a java.text.MessageFormat format, e.g. "{0,choice,1#day|1<{0} days}".
 * Braces without a name ("{}") and an unclosed brace are literal text.
 * <p>
 * Message ids carry their placeholders too ("Issue_{user}_at_{time}"), and the arguments of a call
 * follow the order of the placeholders in the id: the n-th placeholder of the id takes argument n.
 * A named placeholder of the message therefore takes the argument of the same name's placeholder
 * in the id (its k-th use the k-th such placeholder of the id, so "{prev}_{prev}" takes two
 * arguments); a numbered one takes the argument of its number; a name the id lacks takes the
 * argument at its own position in the message.
 */
final class MessagePattern {

  static final class Part {
    /** Literal text, or null for a placeholder. */
    final String literal;
    final String name;
    /** The format after the name, starting with the comma, or null. */
    final String format;
    /** The placeholder as written. */
    final String raw;

    private Part(String literal, String name, String format, String raw) {
      this.literal = literal;
      this.name = name;
      this.format = format;
      this.raw = raw;
    }

    boolean isPlaceholder() {
      return literal == null;
    }
  }

  private final List<Part> parts;

  private MessagePattern(List<Part> parts) {
    this.parts = parts;
  }

  List<Part> getParts() {
    return parts;
  }

  static MessagePattern parse(String text) {
    List<Part> parts = new ArrayList<Part>();
    StringBuilder literal = new StringBuilder();
    int i = 0;
    int n = text.length();
    while (i < n) {
      char c = text.charAt(i);
      if (c != '{') {
        literal.append(c);
        i++;
        continue;
      }
      int end = closingBrace(text, i);
      if (end < 0) {
        literal.append(text, i, n);
        break;
      }
      String inner = text.substring(i + 1, end);
      int comma = inner.indexOf(',');
      String name = (comma < 0 ? inner : inner.substring(0, comma)).trim();
      if (name.isEmpty()) {
        literal.append(text, i, end + 1);
      } else {
        if (literal.length() > 0) {
          parts.add(new Part(literal.toString(), null, null, null));
          literal.setLength(0);
        }
        parts.add(new Part(null, name, comma < 0 ? null : inner.substring(comma), text.substring(i, end + 1)));
      }
      i = end + 1;
    }
    if (literal.length() > 0) {
      parts.add(new Part(literal.toString(), null, null, null));
    }
    return new MessagePattern(Collections.unmodifiableList(parts));
  }

  private static int closingBrace(String text, int open) {
    int depth = 0;
    for (int i = open; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '{') {
        depth++;
      } else if (c == '}') {
        depth--;
        if (depth == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * The argument index of each part of this pattern (-1 for literal parts), with named
   * placeholders matched against the placeholders of the message id.
   */
  int[] argumentIndexes(MessagePattern idPattern) {
    Map<String, List<Integer>> idPositions = new HashMap<String, List<Integer>>();
    int position = 0;
    for (Part part : idPattern.parts) {
      if (part.isPlaceholder()) {
        List<Integer> positions = idPositions.get(part.name);
        if (positions == null) {
          positions = new ArrayList<Integer>();
          idPositions.put(part.name, positions);
        }
        positions.add(isNumber(part.name) ? Integer.parseInt(part.name) : position);
        position++;
      }
    }
    int[] indexes = new int[parts.size()];
    Map<String, Integer> uses = new HashMap<String, Integer>();
    position = 0;
    for (int i = 0; i < parts.size(); i++) {
      Part part = parts.get(i);
      if (!part.isPlaceholder()) {
        indexes[i] = -1;
        continue;
      }
      if (isNumber(part.name)) {
        indexes[i] = Integer.parseInt(part.name);
      } else {
        List<Integer> positions = idPositions.get(part.name);
        Integer used = uses.get(part.name);
        int use = used == null ? 0 : used;
        uses.put(part.name, use + 1);
        indexes[i] = positions == null ? position : positions.get(Math.min(use, positions.size() - 1));
      }
      position++;
    }
    return indexes;
  }

  /**
   * The text of one placeholder: the argument as text (a MessageFormat of the given locale formats
   * numbers and dates), or the placeholder as written when there is no such argument.
   */
  static String formatArgument(Part part, int index, Object[] args, Locale locale) {
    if (index < 0 || index >= args.length) {
      return part.raw;
    }
    if (part.format == null) {
      Object value = args[index];
      if (value instanceof String) {
        return (String) value;
      }
      return new MessageFormat("{0}", locale).format(new Object[]{value});
    }
    return new MessageFormat("{" + index + part.format + "}", locale).format(args);
  }

  /**
   * The message text with its placeholders filled in from the arguments.
   */
  static String format(String text, String id, Object[] args, Locale locale) {
    MessagePattern pattern = parse(text);
    int[] indexes = pattern.argumentIndexes(text.equals(id) ? pattern : parse(id));
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < pattern.parts.size(); i++) {
      Part part = pattern.parts.get(i);
      result.append(part.isPlaceholder() ? formatArgument(part, indexes[i], args, locale) : part.literal);
    }
    return result.toString();
  }

  private static boolean isNumber(String name) {
    for (int i = 0; i < name.length(); i++) {
      if (!Character.isDigit(name.charAt(i))) {
        return false;
      }
    }
    return !name.isEmpty();
  }
}
