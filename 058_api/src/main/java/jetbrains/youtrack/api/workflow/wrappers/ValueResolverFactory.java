/*
 * Supplies a ValueResolver, with or without a given user entity.
 */
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface ValueResolverFactory {
  ValueResolver getValueResolver();

  ValueResolver getValueResolver(Entity user);
}
