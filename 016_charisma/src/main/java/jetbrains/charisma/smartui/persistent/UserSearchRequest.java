/*
 * Holds a user's search settings: page size, detail level, per-property visibility, hierarchy
 * display and saved queries, with subclasses supplying the storage. Its concrete search methods
 * run query text through FilterData and record complex, error-free queries in RecentQueryCache.
 */
package jetbrains.charisma.smartui.persistent;

import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.jetbrains.annotations.NotNull;

public abstract class UserSearchRequest {
  public static final int DEFAULT_PAGE_SIZE = 25;

  protected UserSearchRequest() {
  }

  public abstract int getResultsPerPage();

  public abstract void setResultsPerPage(int resultsPerPage);

  public abstract Entity getOwner();

  public abstract Entity getDetailLevel();

  public abstract void setDetailLevel(Entity detailLevel);

  public abstract Iterable<Entity> getSavedQueries();

  public abstract boolean isVisible(int propertyId);

  public abstract void setVisible(int propertyId, boolean visible);

  public abstract boolean isVisible(Entity propertyRef);

  public abstract void setVisible(Entity propertyRef, boolean visible);

  public abstract boolean isShowHierarchy();

  public abstract void setShowHierarchy(boolean showHierarchy);

  public abstract PropertyVisibilityDTO asDto();

  public abstract Entity save(String queryString, String queryName);

  public abstract Entity save(String queryString, Entity saveTo, String queryName);

  @NotNull
  public FilterData search(String queryText, Entity watchFolder) {
    return search(queryText, watchFolder, getOwner(), getResultsPerPage());
  }

  @NotNull
  public static FilterData search(String queryText, Entity watchFolder, Entity owner, int limit) {
    // A null query becomes the empty string, and any other text is trimmed before parsing.
    FilterData filterData = FilterData.create((queryText == null ? "" : (queryText == null ? null : queryText.trim())), watchFolder, owner, limit);
    // Only queries with no parse errors whose filter is complex are recorded. The original
    // untrimmed argument is cached, so "  #open " parses as "#open" but is stored with its spaces.
    if (Sequence.fromIterable(filterData.getParseErrors()).isEmpty() && filterData.getFilter().isComplexRequest()) {
      RecentQueryCache.addQuery(queryText);
    }
    return filterData;
  }
}
