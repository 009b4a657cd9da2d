/*
 * Serves as a base for command cells. Each cell keeps the command it belongs to and reaches the
 * shared prefix trees, parser context and token list through that command's command list. The
 * defaults describe a non-error cell with empty text and no quick fixes.
 */
package jetbrains.youtrack.commands.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IPrefixTreesData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCell implements ICell {
  protected static Log log = LogFactory.getLog(AbstractCell.class);
  /**
   * Set through setCommand. The prefix-tree and context accessors below dereference it and its
   * command list without checks, so they throw while either is null.
   */
  ICommand command;

  @Override
  public void setCommand(ICommand command) {
    this.command = command;
  }

  @Override
  public ICommand getCommand() {
    return command;
  }

  Map<String, PrefixIterable> getPrefixGarden() {
    return command.getCommandList().getPrefixTrees().getPrefixGarden();
  }

  IPrefixTreesData getPrefixTrees() {
    return command.getCommandList().getPrefixTrees();
  }

  IContext getContext() {
    return command.getCommandList().getContext();
  }

  /**
   * Returns an empty list instead of failing when the command or its list is missing, and logs an
   * IllegalStateException as a warning to show which link was absent.
   */
  List<Word> getTokens() {
    if (command != null) {
      if (command.getCommandList() != null) {
        return command.getCommandList().getTokens();
      } else {
        if (log.isWarnEnabled()) {
          log.warn(new IllegalStateException("No command list found in command (JT-38213): " + command.getDebugDescription()));
        }
      }
    } else {
      if (log.isWarnEnabled()) {
        log.warn(new IllegalStateException("No command is defined for a cell (JT-38213): " + this.getClass() + " " + getText()));
      }
    }
    return Collections.emptyList();
  }

  @Override
  public int getType() {
    // 3 marks an error cell, 2 a regular one
    return isError() ? 3 : 2;
  }

  @Override
  public String getText() {
    return "";
  }

  @Override
  public boolean isError() {
    return false;
  }

  @Override
  public Collection<CommandQuickFix> getQuickFix() {
    return Collections.emptyList();
  }
}
