package jetbrains.youtrack.commands.impl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.commands.ICell;

/**
 * Cell that resolves to a single issue entity.
 */
public interface IIssueIdCell extends ICell {
  Entity getIssue();
}
