/*
 * Result of parsing command text: tokens, an ordered list of cells, and the commands built over
 * them, with the context and prefix trees used. It executes the commands, reports errors or a
 * delete command, and gives suggestions at a text position.
 */
package jetbrains.youtrack.api.commands;

import java.util.List;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTreesData;

import org.jetbrains.annotations.NotNull;

public interface ICommandList {
  int MAX_ISSUES_PER_TRAN = 1000;

  String getText();

  @NotNull
  List<Word> getTokens();

  ICell getCell(int i);

  /**
   * Position of the cell in the same order that getCell(i) indexes.
   */
  int getCellIndex(ICell cell);

  ICell getLastCell();

  void addCommand(ICommand command);

  void removeCommand(ICommand command);

  Iterable<ICommand> getCommands();

  ICommandExecutor getCommandExecutor(IField field);

  Iterable<ICell> getCells();

  void execute();

  /**
   * Same as execute() but with a checkUtilized flag.
   */
  void execute(boolean checkUtilized);

  IContext getContext();

  IPrefixTreesData getPrefixTrees();

  String getDebugDescription();

  Iterable<SuggestItem> getSuggestions(int pos);

  boolean hasErrors();

  boolean hasDeleteIssueCommand();
}
