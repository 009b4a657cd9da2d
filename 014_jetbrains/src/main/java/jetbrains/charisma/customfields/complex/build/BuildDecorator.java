/*
 * A contract for turning a build entity into text.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.exodus.entitystore.Entity;

public abstract class BuildDecorator {
  public abstract String decorate(Entity build);
}
