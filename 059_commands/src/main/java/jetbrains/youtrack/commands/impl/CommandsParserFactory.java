package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParser;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IPrefixTreesData;

import org.jetbrains.annotations.NotNull;

/**
 * Chooses the command parser for the current user: a banned user gets a parser whose command lists
 * can never run, everyone else gets the normal parser.
 */
public class CommandsParserFactory {

  private CommandsParserFactory() {
  }

  public static ICommandParser create() {
    // Both calls fetch the current user from the same bean; the ban check is made once, when the
    // parser is created, not when commands run.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).isBanned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      return new NoAccessParser();
    }
    return new CommandParser();
  }

  private static class NoAccessParser implements ICommandParser {
    @Override
    public ICommandList parse(IPrefixTreesData prefixTrees, String text, IContext ctx) {
      return new NoAccessCommandList(text, prefixTrees, ctx);
    }
  }

  /**
   * Command list for a banned user. The whole text becomes one error cell, there are no commands
   * or suggestions, and execute always throws.
   */
  private static class NoAccessCommandList implements ICommandList {
    private String text;
    @NotNull
    private List<Word> tokens;
    private ICell errorCell;
    private Entity author;
    private IPrefixTreesData prefixTrees;
    private IContext context;

    public NoAccessCommandList(String commandsText, IPrefixTreesData prefixTrees, IContext ctx) {
      author = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      text = commandsText;
      this.tokens = Tokenizer.toWords(commandsText, false, false);
      // Author must be set before this line because getDebugDescription reads its login. The error
      // cell spans every token: for "fix bug", two words give tokens 0..1. If the tokenizer yields
      // no words, the end index is -1.
      errorCell = new ErrorCell(0, ListSequence.fromList(tokens).count() - 1, getDebugDescription());
      this.prefixTrees = prefixTrees;
      this.context = ctx;
    }

    public String getText() {
      return text;
    }

    @Override
    @NotNull
    public List<Word> getTokens() {
      return tokens;
    }

    /**
     * Only index 0 exists, matching the single cell returned by getCells.
     */
    public ICell getCell(int i) {
      if (i == 0) {
        return errorCell;
      }
      throw new ArrayIndexOutOfBoundsException(i);
    }

    public int getCellIndex(ICell cell) {
      // Compared by identity; an equal but different cell instance is rejected.
      if (cell == errorCell) {
        return 0;
      }
      throw new IllegalArgumentException("Cell not found");
    }

    public ICell getLastCell() {
      return errorCell;
    }

    /**
     * Ignored, so the list stays empty of commands whatever callers add.
     */
    public void addCommand(ICommand command) {
    }

    public void removeCommand(ICommand command) {
    }

    public Iterable<ICommand> getCommands() {
      return Sequence.<ICommand>fromIterable(Collections.<ICommand>emptyList());
    }

    public ICommandExecutor getCommandExecutor(IField field) {
      // No field has an executor here; callers get null.
      return null;
    }

    public Iterable<ICell> getCells() {
      return Sequence.<ICell>singleton(errorCell);
    }

    public void execute() {
      execute(true);
    }

    public void execute(boolean regenerateHistory) {
      // Throws whatever regenerateHistory is, so nothing is ever applied for a banned user.
      throw new SecurityException(getDebugDescription());
    }

    public IContext getContext() {
      return context;
    }

    public IPrefixTreesData getPrefixTrees() {
      return prefixTrees;
    }

    public String getDebugDescription() {
      // "<no user>" is used when the author has no login value.
      return "User " + PrimitiveAssociationSemantics.get(author, "login", String.class, "<no user>") + " has no access to commands";
    }

    public Iterable<SuggestItem> getSuggestions(int pos) {
      return Sequence.<SuggestItem>fromIterable(Collections.<SuggestItem>emptyList());
    }

    public boolean hasDeleteIssueCommand() {
      return false;
    }

    public boolean hasErrors() {
      // Always true, so callers treat this list as failed to parse.
      return true;
    }
  }
}
