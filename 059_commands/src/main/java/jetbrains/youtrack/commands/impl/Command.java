/*
 * A command built from an executor and its cells: null cells are dropped and each remaining cell
 * gets a back-reference to this command. Cells are then used to find the one under a cursor
 * position, to build a debug description, and to cut the command's own span out of the command
 * list text.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;

public class Command extends AbstractCommand {
  private Iterable<ICell> cells;

  public Command(ICommandList commandList, ICommandExecutor executor, ICell... cells) {
    super(commandList, executor);
    // Null entries in the varargs are filtered out, so callers may pass optional cells as null.
    this.cells = Sequence.fromIterable(Sequence.fromArray(cells)).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell it) {
        return it != null;
      }
    });
    // Each cell is pointed back at this command so it can reach the command and its executor.
    Sequence.fromIterable(getCells()).visitAll(new IVisitor<ICell>() {
      public void visit(ICell it) {
        it.setCommand(Command.this);
      }
    });
  }

  public ICell findCell(int position) {
    for (ICell c : Sequence.fromIterable(getCells())) {
      // Returns the first cell whose range contains the position, in cell order, or null when no
      // cell does.
      if (c.containsPos(position)) {
        return c;
      }
    }
    return null;
  }

  public Iterable<ICell> getCells() {
    return cells;
  }

  public ICell getLastCell() {
    return Sequence.fromIterable(cells).last();
  }

  public String getDebugDescription() {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    boolean executorAdded = false;
    for (ICell c : Sequence.fromIterable(getCells())) {
      String toAdd = null;
      // All FieldValueCell cells together contribute the executor's description once, and only
      // when an executor exists. Example: a keyword cell "tag" followed by two field value cells
      // gives "tag" plus a space plus the executor text.
      if ((c instanceof FieldValueCell) && executor != null) {
        if (!(executorAdded)) {
          toAdd = executor.getDebugDescription();
          executorAdded = true;
        }
      } else {
        toAdd = c.getDebugDescription();
      }
      if (toAdd != null) {

        // A space goes before every part except the first, and cells that add nothing leave no
        // extra spaces.
        if (!(first)) {
          sb.append(" ");
        } else {
          first = false;
        }
        sb.append(toAdd);
      }
    }
    return sb.toString();
  }

  public String getText() {
    // The first error cell's message replaces the command text.
    ICell ec = getFirstErrorCell();
    if (ec != null) {
      return ec.getText();
    }
    int start;
    int end;
    // The text is the command list's text from the first cell's start to the last cell's end. It
    // relies on the list being a CommandList, because of the cast.
    start = Sequence.fromIterable(getCells()).first().getStart();
    end = Sequence.fromIterable(getCells()).last().getEnd();
    return ((CommandList) getCommandList()).getText().substring(start, end);
  }
}
