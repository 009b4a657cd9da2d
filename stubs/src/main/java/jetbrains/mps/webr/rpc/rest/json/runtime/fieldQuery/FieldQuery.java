// Stand-in for the webr web framework's JSON REST runtime (field queries), written from the
// project's callers.
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which fields of an object a JSON answer writes, as the "fields" request parameter gives them:
 * {@code fields=id,name,groups(id,name)}. A field with sub-fields ("groups(id,name)") selects the
 * fields of the objects it refers to; a field without them, or a query with no fields at all,
 * means the default fields of the object. Also carries the page (skip, top) and the search query
 * of a listing.
 */
public class FieldQuery {
  private final Map<String, FieldQuery> fields;
  private final Integer skip;
  private final Integer top;
  private final String query;

  /** The default fields, no page, no search query. */
  public FieldQuery() {
    this((String) null, null, null, null);
  }

  /**
   * @param fields the "fields" text; null or blank means the default fields
   * @throws IllegalArgumentException if the brackets of the text do not match
   */
  public FieldQuery(String fields, Integer skip, Integer top, String query) {
    this(parse(fields), skip, top, query);
  }

  private FieldQuery(Map<String, FieldQuery> fields, Integer skip, Integer top, String query) {
    this.fields = fields;
    this.skip = skip;
    this.top = top;
    this.query = query;
  }

  /** True if no field is named, so the default fields are written. */
  public boolean isDefault() {
    return fields.isEmpty();
  }

  /** True if the field is named in the query. */
  public boolean isSelected(String field) {
    return fields.containsKey(field);
  }

  /** The names of the selected fields, in the order given. */
  public Iterable<String> getFieldNames() {
    return Collections.unmodifiableSet(fields.keySet());
  }

  /** The query for the objects the field refers to; the default fields if none were given. */
  public FieldQuery getSubQuery(String field) {
    FieldQuery sub = fields.get(field);
    return sub != null ? sub : new FieldQuery();
  }

  /** The number of items of a listing to skip; null if not given. */
  public Integer getSkip() {
    return skip;
  }

  /** The most items of a listing to write; null if not given. */
  public Integer getTop() {
    return top;
  }

  /** The search query of a listing; null if not given. */
  public String getQuery() {
    return query;
  }

  private static Map<String, FieldQuery> parse(String text) {
    Map<String, FieldQuery> result = new LinkedHashMap<String, FieldQuery>();
    if (text == null || text.trim().isEmpty()) {
      return result;
    }
    int[] pos = {0};
    parseList(text, pos, result);
    if (pos[0] != text.length()) {
      throw new IllegalArgumentException("Unbalanced brackets in fields: " + text);
    }
    return result;
  }

  /** Reads "a,b(c,d),e" from pos up to an unmatched ')' or the end. */
  private static void parseList(String text, int[] pos, Map<String, FieldQuery> into) {
    StringBuilder name = new StringBuilder();
    while (pos[0] < text.length()) {
      char c = text.charAt(pos[0]);
      if (c == ',') {
        add(into, name, new LinkedHashMap<String, FieldQuery>());
        pos[0]++;
      } else if (c == '(') {
        pos[0]++;
        Map<String, FieldQuery> sub = new LinkedHashMap<String, FieldQuery>();
        parseList(text, pos, sub);
        if (pos[0] >= text.length() || text.charAt(pos[0]) != ')') {
          throw new IllegalArgumentException("Unbalanced brackets in fields: " + text);
        }
        pos[0]++;
        add(into, name, sub);
        // a ',' may follow; the loop reads it
        if (pos[0] < text.length() && text.charAt(pos[0]) == ',') {
          pos[0]++;
        }
      } else if (c == ')') {
        break;
      } else {
        name.append(c);
        pos[0]++;
      }
    }
    add(into, name, new LinkedHashMap<String, FieldQuery>());
  }

  private static void add(Map<String, FieldQuery> into, StringBuilder name, Map<String, FieldQuery> sub) {
    String field = name.toString().trim();
    name.setLength(0);
    if (field.isEmpty()) {
      return;
    }
    FieldQuery existing = into.get(field);
    if (existing != null && !existing.fields.isEmpty()) {
      // the same field named twice: the sub-fields of both are selected
      Map<String, FieldQuery> merged = new LinkedHashMap<String, FieldQuery>(existing.fields);
      merged.putAll(sub);
      sub = merged;
    }
    into.put(field, new FieldQuery(sub, null, null, null));
  }
}
