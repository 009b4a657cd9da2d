/*
 * A Command whose debug description comes only from its executor, instead of the space-joined
 * per-cell text that Command builds.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;

import org.jetbrains.annotations.NotNull;

public class AddWorkItemCommand extends Command {
  public AddWorkItemCommand(@NotNull ICommandList commandList, @NotNull ICommandExecutor executor, ICell... cells) {
    super(commandList, executor, cells);
  }

  /**
   * Overrides Command's cell-by-cell description, so the cells do not appear in the debug text at
   * all.
   */
  @Override
  public String getDebugDescription() {
    return executor.getDebugDescription();
  }
}
