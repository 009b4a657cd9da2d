/*
 * Wraps an executor that already exists so it can be used where a factory is expected. It has no
 * name, is not primary and gives no suggestions. It reports that it can create an executor exactly
 * when the wrapped executor is non-null.
 */
package jetbrains.charisma.smartui.keyword;

import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParserPredicate;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PresetCommandExecutorFactory implements ICommandExecutorFactory {
  /**
   * Set once in the constructor and may be null.
   */
  private final ICommandExecutor executor;

  public PresetCommandExecutorFactory(ICommandExecutor executor) {
    this.executor = executor;
  }

  public String getName() {
    return null;
  }

  /**
   * The predicate is ignored, so the answer depends only on whether an executor was supplied.
   */
  public boolean canCreateExecutor(@NotNull ICommandParserPredicate predicate) {
    return executor != null;
  }

  public boolean isPrimary() {
    return false;
  }

  @Nullable
  public Suggestion getSuggestion(LocalContext context, String command, int offset, int position) {
    return null;
  }

  @Nullable
  public ICommandExecutor create(@NotNull ICommandList commands, @Nullable PredefinedCommandType commandType, @Nullable IField field, @NotNull IContext context) {
    // Ignores every argument and returns the same instance on each call, so all commands built
    // from this factory share one executor.
    return executor;
  }
}
