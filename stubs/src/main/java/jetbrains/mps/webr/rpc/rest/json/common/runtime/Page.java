// Stand-in for the webr web framework's JSON REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.json.common.runtime;

import java.util.List;

/**
 * One page of a listing answered by a REST API: the items, where the page starts, its size limit
 * and the total count.
 */
public interface Page<T> {
  List<T> getItems();

  Integer getSkip();

  Integer getTop();

  Integer getTotal();
}
