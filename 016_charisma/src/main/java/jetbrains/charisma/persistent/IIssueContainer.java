/*
 * Declares a type that can return its associated issue entity.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IIssueContainer {

  Entity getIssue();
}
