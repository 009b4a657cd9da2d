// Stand-in for the webr web framework's JSON REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.json.common.runtime;

import java.util.List;

/**
 * The base of page bodies; a subclass holds the items under the element name of the listing and
 * answers them from {@link #getItems()}. skip, top and total are bound through their getters
 * and setters.
 */
public abstract class BasePage<T> implements Page<T> {
  private Integer skip;
  private Integer top;
  private Integer total;

  public abstract List<T> getItems();

  public Integer getSkip() {
    return skip;
  }

  public void setSkip(Integer skip) {
    this.skip = skip;
  }

  public Integer getTop() {
    return top;
  }

  public void setTop(Integer top) {
    this.top = top;
  }

  public Integer getTotal() {
    return total;
  }

  public void setTotal(Integer total) {
    this.total = total;
  }
}
