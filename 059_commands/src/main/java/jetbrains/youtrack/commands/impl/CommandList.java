/*
 * Holds the commands parsed from one command text, together with its tokens, prefix trees and
 * context, and runs them against the context's selected issues. Commands are kept in a list in the
 * order they were added. Those whose executor has a field are also indexed by that field. Cell
 * lookups walk the commands in list order, so a cell index is a position in the flat sequence of
 * every command's cells. execute runs non-tail executors before tail ones on each issue, flushing
 * the transient session as it goes.
 */
package jetbrains.youtrack.commands.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTreesData;

import org.jetbrains.annotations.NotNull;

public class CommandList implements ICommandList {
  @NotNull
  private List<Word> tokens;
  /**
   * Commands in the order they were added; getCommands returns this list directly.
   */
  private List<ICommand> commands;
  /**
   * Maps an executor's field to the last added command for that field; the LinkedHashMap keeps
   * insertion order.
   */
  private Map<IField, ICommand> fieldToCommand;
  private String text;
  private IPrefixTreesData prefixTrees;
  private IContext context;

  CommandList(String text, @NotNull List<Word> tokens, IPrefixTreesData data, IContext context) {
    this.tokens = tokens;
    commands = ListSequence.fromList(new LinkedList<ICommand>());
    fieldToCommand = MapSequence.fromMap(new LinkedHashMap<IField, ICommand>());
    this.text = text;
    this.prefixTrees = data;
    this.context = context;
  }

  public IContext getContext() {
    return this.context;
  }

  public List<Word> getTokens() {
    return tokens;
  }

  public void addCommand(ICommand command) {
    if (command == null) return;
    ListSequence.fromList(commands).addElement(command);
    // Only commands whose executor has a field are indexed; a later command for the same field
    // overwrites the entry while both stay in the list.
    if (command.getCommandExecutor() != null && command.getCommandExecutor().getField() != null) {
      MapSequence.fromMap(fieldToCommand).put(command.getCommandExecutor().getField(), command);
    }
  }

  public void removeCommand(ICommand command) {
    if (command == null) return;
    ListSequence.fromList(commands).removeElement(command);
    // The entry for the field is removed whichever command it currently maps to.
    if (command.getCommandExecutor() != null && command.getCommandExecutor().getField() != null) {
      MapSequence.fromMap(fieldToCommand).removeKey(command.getCommandExecutor().getField());
    }
  }

  public String getText() {
    return text;
  }

  public IPrefixTreesData getPrefixTrees() {
    return prefixTrees;
  }

  public Iterable<ICommand> getCommands() {
    return commands;
  }

  /**
   * Returns null when no command is indexed for the field or that command has no executor.
   */
  public ICommandExecutor getCommandExecutor(IField field) {
    ICommand c = MapSequence.fromMap(fieldToCommand).get(field);
    return c == null ? null : c.getCommandExecutor();
  }

  /**
   * Returns the first non-null cell found, asking commands in list order; null when none has one
   * at pos.
   */
  private ICell findCell(int pos) {
    for (ICommand command : ListSequence.fromList(commands)) {
      ICell c = command.findCell(pos);
      if (c != null) return c;
    }
    return null;
  }

  /**
   * Null when there are no commands; otherwise it is the last added command's last cell.
   */
  public ICell getLastCell() {
    if (ListSequence.fromList(commands).isEmpty()) return null;
    return ListSequence.fromList(commands).last().getLastCell();
  }

  /**
   * Concatenates each command's cells in command order; getCellIndex and getCell count positions
   * over this sequence.
   */
  public Iterable<ICell> getCells() {
    return ListSequence.fromList(commands).translate(new ITranslator2<ICommand, ICell>() {
      public Iterable<ICell> translate(ICommand it) {
        return it.getCells();
      }
    });
  }

  /**
   * Matches by identity, not equals, scanning linearly; a cell not in the list throws
   * IllegalArgumentException.
   */
  public int getCellIndex(ICell cell) {
    int i = 0;
    for (ICell c : getCells()) {
      if (c == cell) return i;
      i++;
    }
    throw new IllegalArgumentException("Cell not found.");
  }

  /**
   * Example: with commands of 2 and 3 cells, index 2 returns the first cell of the second command;
   * a negative or too large index scans everything and then throws.
   */
  public ICell getCell(int index) {
    int i = 0;
    for (ICell c : getCells()) {
      if (i++ == index) return c;
    }
    throw new ArrayIndexOutOfBoundsException(index);
  }

  public void execute() {
    execute(true);
  }

  /**
   * Each selected issue gets every executor in turn before the next issue starts.
   */
  public void execute(boolean flushPages) {
    // Flush threshold and count of issues processed so far.
    int nextPageStart = 1000;
    int current = 0;
    Iterable<ICommandExecutor> executors = ListSequence.fromList(commands).select(new ISelector<ICommand, ICommandExecutor>() {
      public ICommandExecutor select(ICommand it) {
        return it.getCommandExecutor();
      }
    }).where(new IWhereFilter<ICommandExecutor>() {
      public boolean accept(ICommandExecutor it) {
        return it != null;
      }
    });
    // Stable split: non-tail executors keep their command order and come first, tail executors
    // follow, and the result is turned into a list before the loop.
    executors = Sequence.fromIterable(executors).where(new IWhereFilter<ICommandExecutor>() {
      public boolean accept(ICommandExecutor it) {
        return !it.isTailCommand();
      }
    }).concat(Sequence.fromIterable(executors).where(new IWhereFilter<ICommandExecutor>() {
      public boolean accept(ICommandExecutor it) {
        return it.isTailCommand();
      }
    })).toListSequence();
    // Example: with 2500 issues and flushPages true, the session is flushed before the 1001st and
    // the 2001st issue, and once more after the loop.
    for (Entity issue : Sequence.fromIterable(context.getSelectedIssues()).toListSequence()) {
      // The counter advances even when flushPages is false, but then nothing is flushed.
      if (((current++) >= (nextPageStart)) && flushPages) {
        DnqUtils.getCurrentTransientSession().flush();
        nextPageStart += 1000;
      }
      for (ICommandExecutor executor : Sequence.fromIterable(executors)) {
        executor.execute(issue);
      }
    }
    if (flushPages) {
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * Example: two commands give "[a][b]", where a and b are their own debug descriptions.
   */
  public String getDebugDescription() {
    final StringBuilder sb = new StringBuilder();
    ListSequence.fromList(commands).visitAll(new IVisitor<ICommand>() {
      public void visit(ICommand it) {
        sb.append("[").append(it.getDebugDescription()).append("]");
      }
    });
    return sb.toString();
  }

  /**
   * With no cell at the cursor this yields SuggestItem.EMPTY rather than null.
   */
  public Iterable<SuggestItem> getSuggestions(int cursorPos) {
    ICell cell = findCell(cursorPos);
    Iterable<SuggestItem> suggestions = (cell == null ? SuggestItem.EMPTY : cell.getSuggestions(cursorPos));
    return suggestions;
  }

  /**
   * True as soon as any cell of any command is a CommandTypeCell for the predefined delete
   * command.
   */
  public boolean hasDeleteIssueCommand() {
    for (ICell cell : Sequence.fromIterable(getCells())) {
      if (cell instanceof CommandTypeCell) {
        CommandTypeCell ctc = (CommandTypeCell) cell;
        if (ctc.isDeleteIssueCommandTypeCell()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when at least one command reports an error.
   */
  public boolean hasErrors() {
    return ListSequence.fromList(commands).where(new IWhereFilter<ICommand>() {
      public boolean accept(ICommand it) {
        return it.isError();
      }
    }).isNotEmpty();
  }
}
