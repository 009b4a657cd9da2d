package jetbrains.youtrack.admin;

import jetbrains.exodus.entitystore.Entity;

/**
 * A link to import: its type and the issues it goes from and to.
 */
public interface IssueLinkStub {
  Entity getLinkPrototype();

  Entity getSource();

  Entity getTarget();
}
