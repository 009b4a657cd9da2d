package jetbrains.jetpass.client;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;

import jetbrains.jetpass.client.accounts.HubClientUtilKt;

import org.glassfish.jersey.uri.UriComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of the REST clients of one collection of the service: {@link #resource} is the
 * collection's address, and every request carries the token of {@link #container} (none when it
 * is null) and asks for JSON.
 */
public abstract class BaseClient {
  @NotNull
  protected final WebTarget resource;
  @Nullable
  protected final TokenHolder container;

  protected BaseClient(@NotNull WebTarget resource, @Nullable TokenHolder container) {
    this.resource = resource;
    this.container = container;
  }

  /**
   * The address of one item of the collection; the id is kept a single path segment.
   */
  @NotNull
  protected WebTarget path(@NotNull String id) {
    return HubClientUtilKt.id(resource, id);
  }

  /**
   * The collection's address asking for the fields of the partial (the default fields when it is
   * null).
   */
  @NotNull
  protected WebTarget apply(@Nullable FieldPartial<?> partial) {
    return HubClientUtilKt.fieldsParam(resource, partial, false);
  }

  /**
   * The collection's address asking for a page: the filter's page, query, order and parameters,
   * and the fields of the partial together with the total count.
   */
  @NotNull
  protected WebTarget apply(@Nullable FieldPartial<?> partial, @Nullable BaseFilter<?> filter) {
    // Without a partial the items come with their default fields; asking for the total alone
    // would leave them out.
    WebTarget target = HubClientUtilKt.fieldsParam(resource, partial, partial != null);
    return HubClientUtilKt.pageParams(target, filter);
  }

  /**
   * A JSON request to the address carrying this client's token.
   */
  @NotNull
  protected Invocation.Builder prepare(@NotNull WebTarget target) {
    return HubClientUtilKt.authenticate(HubClientUtilKt.requestJSON(target), container);
  }

  /**
   * A query parameter value, encoded so that it is sent as given (template characters and
   * reserved characters included). Spaces become %20: a '+' would itself be encoded again by the
   * target and arrive as a plus sign.
   */
  @NotNull
  protected static Object wrapObject(@NotNull Object value) {
    return UriComponent.encode(value.toString(), UriComponent.Type.QUERY_PARAM_SPACE_ENCODED);
  }
}
