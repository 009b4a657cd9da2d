package jetbrains.jetpass.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a listing request asks for: the page ($skip, $top), the search query, the sort order and
 * further query parameters of the collection. The setters return the filter itself (F), so calls
 * chain.
 */
public abstract class BaseFilter<F extends BaseFilter<F>> {
  @Nullable
  private Integer skip;
  @Nullable
  private Integer top;
  @Nullable
  private String query;
  @NotNull
  private final List<OrderBy> orderBy = new ArrayList<>();
  @NotNull
  private final Map<String, List<String>> queryParameters = new LinkedHashMap<>();

  protected BaseFilter() {
  }

  @SuppressWarnings("unchecked")
  private F self() {
    return (F) this;
  }

  /** The number of items to skip from the start of the listing. */
  public F skip(@Nullable Integer skip) {
    this.skip = skip;
    return self();
  }

  /** The most items to return. */
  public F top(@Nullable Integer top) {
    this.top = top;
    return self();
  }

  /** The search query the items must match. */
  public F query(@Nullable String query) {
    this.query = query;
    return self();
  }

  /** Adds a sort field, after those added before. */
  public F orderBy(@NotNull String field, @NotNull SortOrder sortOrder) {
    orderBy.add(new OrderBy(field, sortOrder));
    return self();
  }

  /** Adds a sort field in its default order. */
  public F orderBy(@NotNull String field) {
    return orderBy(field, SortOrder.DEFAULT);
  }

  /** Sets a further query parameter of the collection to the values. */
  public F queryParameter(@NotNull String name, @NotNull String... values) {
    queryParameters.put(name, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values))));
    return self();
  }

  @Nullable
  public Integer getSkip() {
    return skip;
  }

  @Nullable
  public Integer getTop() {
    return top;
  }

  @Nullable
  public String getQuery() {
    return query;
  }

  @NotNull
  public List<OrderBy> getOrderBy() {
    return Collections.unmodifiableList(orderBy);
  }

  @NotNull
  public Map<String, List<String>> getQueryParameters() {
    return Collections.unmodifiableMap(queryParameters);
  }

  /**
   * A sort field and its order.
   */
  public static final class OrderBy {
    @NotNull
    private final String field;
    @NotNull
    private final SortOrder sortOrder;

    public OrderBy(@NotNull String field, @NotNull SortOrder sortOrder) {
      this.field = field;
      this.sortOrder = sortOrder;
    }

    @NotNull
    public String getField() {
      return field;
    }

    @NotNull
    public SortOrder getSortOrder() {
      return sortOrder;
    }
  }
}
