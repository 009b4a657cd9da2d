/*
 * Creates RequestBuilder instances either from raw request text with a project or from an already
 * parsed result with a context.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.RequestBuilder;

public interface RequestBuilderFactory {
  RequestBuilder newRequestBuilder(String requestString, Entity project);

  RequestBuilder newRequestBuilder(IParseResult parseResult, IContext customContext);
}
