/*
 * One command in an ICommandList, built from cells and run by an executor; findCell gives the cell
 * at a text position, and getQuickFixes never returns null.
 */
package jetbrains.youtrack.api.commands;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface ICommand {

  ICommandList getCommandList();

  Iterable<ICell> getCells();

  ICell getLastCell();

  ICell findCell(int pos);

  ICommandExecutor getCommandExecutor();

  String getDebugDescription();

  String getText();

  String getHtmlText();

  boolean isError();

  boolean isDelete();

  boolean isAssigneeChange();

  @NotNull
  Collection<CommandQuickFix> getQuickFixes();
}
