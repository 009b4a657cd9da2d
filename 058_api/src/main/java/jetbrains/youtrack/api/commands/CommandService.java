/*
 * Entry point for commands: parse text into an ICommandList against a context or an issue, suggest
 * completions from a parsed list, execute text on an issue, and map between issues and command
 * identifiers.
 */
package jetbrains.youtrack.api.commands;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.youtrack.api.parser.IContext;

public interface CommandService {

  ICommandList parse(String text, IContext context);

  ICommandList parse(String text, Entity issue);

  /**
   * Suggestions come from an already parsed list, with a start offset and a caret position in its
   * text.
   */
  Iterable<SuggestItem> suggest(ICommandList commandList, int startOffset, int pos);

  ICommandList execute(Entity issue, String text, String comment, String commentGroup, boolean b);

  ICommandList execute(Entity issue, String text);

  Iterable<String> createCommandFromIssue(Entity issue);

  Iterable<Entity> decodeIssues(String commandId);

  String getCommandDialogTemplate();

  int getSuggestLimit();
}
