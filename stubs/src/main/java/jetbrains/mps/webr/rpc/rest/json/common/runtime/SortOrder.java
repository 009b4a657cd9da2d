// Stand-in for the webr web framework's JSON REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.json.common.runtime;

import java.util.Locale;

/**
 * The order of a sort field in a listing request; written in lower case ("asc", "desc").
 */
public enum SortOrder {
  DEFAULT, ASC, DESC;

  public String toString() {
    return name().toLowerCase(Locale.ENGLISH);
  }
}
