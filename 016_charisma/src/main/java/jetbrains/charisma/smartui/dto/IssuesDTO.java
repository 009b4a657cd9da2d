package jetbrains.charisma.smartui.dto;

import java.util.List;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The issues of one page of a search, loaded with some look-ahead: the found issues up to
 * atLeast (so the pager can tell whether more pages follow without counting the whole result),
 * how many of them there are (size), and the cheap estimate of the whole count (roughCount, -1
 * when not known cheaply).
 */
public class IssuesDTO {
  public final List<Entity> issuesAtLeast;
  public final int size;
  public final int roughCount;
  private final int firstRow;
  private final int pageSize;
  private final boolean hierarchyMode;
  private final FilterData filterData;

  public IssuesDTO(FilterData filterData, int firstRow, int pageSize, int atLeast, boolean hierarchyMode) {
    this.filterData = filterData;
    this.firstRow = firstRow;
    this.pageSize = pageSize;
    this.hierarchyMode = hierarchyMode;
    Iterable<Entity> found = filterData.getIssues(true, true);
    this.issuesAtLeast = Sequence.fromIterable(QueryOperations.take(found, atLeast)).toListSequence();
    this.size = issuesAtLeast.size();
    this.roughCount = QueryOperations.roughCount(found);
  }

  public int getSize() {
    return size;
  }

  public boolean isNotEmpty() {
    return size > 0;
  }

  /**
   * The issues of the current page.
   */
  public List<Entity> getPageIssues() {
    int from = Math.min(firstRow, size);
    return issuesAtLeast.subList(from, Math.min(size, from + pageSize));
  }

  public boolean isHierarchyMode() {
    return hierarchyMode;
  }

  public FilterData getFilterData() {
    return filterData;
  }
}
