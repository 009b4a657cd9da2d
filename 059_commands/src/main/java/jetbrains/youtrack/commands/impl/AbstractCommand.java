/*
 * Serves as a base for parsed commands. Each command pairs its command list with an executor and
 * derives its error state, HTML text and quick fixes from the cells that subclasses supply through
 * getCells. If any cell reports an error, getHtmlText shows escaped raw text instead of the
 * executor's presentation.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;

import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.parser.IField;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractCommand implements ICommand {

  protected ICommandList commandList;
  protected ICommandExecutor executor;

  protected AbstractCommand(ICommandList commandList, ICommandExecutor executor) {
    this.commandList = commandList;
    this.executor = executor;
  }

  /**
   * Scans the cells in getCells order. isError treats a null result here as meaning no cell is in
   * error.
   */
  protected ICell getFirstErrorCell() {
    return Sequence.fromIterable(getCells()).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell it) {
        return it.isError();
      }
    }).first();
  }

  @Override
  public ICommandExecutor getCommandExecutor() {
    return executor;
  }

  @Override
  public ICommandList getCommandList() {
    return commandList;
  }

  @Override
  public boolean isError() {
    return getFirstErrorCell() != null;
  }

  @Override
  public boolean isDelete() {
    // The check goes only by executor type, so a null executor gives false.
    return executor instanceof DeleteIssueCommandExecutor;
  }

  @Override
  public boolean isAssigneeChange() {
    ICommandExecutor e = executor;
    if (e != null) {
      IField field = e.getField();
      if (field instanceof BaseField) {
        Entity prototype = ((BaseField) field).getCustomFieldPrototype();
        // True only when the executor's field is a BaseField whose prototype equals the prototype
        // of the issueAssignee bean. A null executor, another field type or a null prototype all
        // give false.
        return (prototype != null && EntityOperations.equals(prototype, ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototypeNullable()));
      }
    }

    return false;
  }

  @Override
  public String getHtmlText() {
    // Falls back to the escaped raw text whenever there is an error or no executor.
    if (isError() || executor == null) {
      return StringEscapeUtils.escapeHtml(getText());
    }
    return executor.getPresentation();
  }

  @NotNull
  @Override
  public Collection<CommandQuickFix> getQuickFixes() {
    // Flattens every cell's quick-fix collection into one list and drops null entries.
    return Sequence.fromIterable(getCells()).translate(new ITranslator2<ICell, CommandQuickFix>() {
      public Iterable<CommandQuickFix> translate(ICell it) {
        return it.getQuickFix();
      }
    }).where(new IWhereFilter<CommandQuickFix>() {
      public boolean accept(CommandQuickFix it) {
        return it != null;
      }
    }).toListSequence();
  }
}
