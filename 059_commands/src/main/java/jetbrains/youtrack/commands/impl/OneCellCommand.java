/*
 * A command holding a single cell; position lookup, cell listing, last cell, debug description and
 * text all delegate to that cell.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;

public class OneCellCommand extends AbstractCommand implements ICommand {
  private ICell cell;

  public OneCellCommand(ICommandList commandList, ICell cell, ICommandExecutor executor) {
    super(commandList, executor);
    this.cell = cell;
    // Registers this command as the cell's owner, so the cell can reach its command after
    // construction.
    cell.setCommand(this);
  }

  public ICell findCell(int position) {
    // Returns null when the position lies outside the only cell.
    return (cell.containsPos(position) ? cell : null);
  }

  public Iterable<ICell> getCells() {
    return Sequence.<ICell>singleton(cell);
  }

  public ICell getLastCell() {
    return cell;
  }

  public String getDebugDescription() {
    return cell.getDebugDescription();
  }

  public String getText() {
    return cell.getText();
  }
}
