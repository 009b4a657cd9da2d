/*
 * A fluent issue query builder: me, sort and secure return a builder, and issues yields the
 * result.
 */
package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;

public interface RequestBuilder {
  RequestBuilder me(Entity me);

  RequestBuilder sort();

  RequestBuilder secure();

  Iterable<Entity> issues();
}
