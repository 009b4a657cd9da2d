/*
 * Abstract holder for a set of found filter params, a total count, a calculator and a flag for
 * whether a queried param is among the found ones. The calculation hooks default to doing nothing
 * and reporting done, and subclasses must supply loadMore(boolean).
 */
package jetbrains.charisma.smartui.filter;

import java.util.Set;

public abstract class FilterParams {
  /**
   * Volatile so that a total set by one thread is visible to readers in another.
   */
  private volatile int total;
  protected Set<FilterParam> foundParams;
  protected FilterParamsCalculator filterParamsCalculation;
  private boolean hasQueriedInFound;

  public FilterParams(Set<FilterParam> foundParams) {
    this.foundParams = foundParams;
  }

  /**
   * Leaves foundParams null until a subclass assigns it.
   */
  public FilterParams() {
  }

  public void setFilterParamsCalculation(FilterParamsCalculator filterParamsCalculation) {
    this.filterParamsCalculation = filterParamsCalculation;
  }


  public Set<FilterParam> getFoundParams() {
    return foundParams;
  }

  public void setHasQueriedInFound(boolean hasQueriedInFound) {
    this.hasQueriedInFound = hasQueriedInFound;
  }

  public boolean getHasQueriedInFound() {
    return hasQueriedInFound;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public void calculate() {
  }

  public boolean isCalculated() {
    return true;
  }

  public abstract void loadMore(boolean start);

  public void loadMore() {
    loadMore(true);
  }
}
