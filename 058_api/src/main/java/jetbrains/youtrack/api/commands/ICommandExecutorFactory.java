/*
 * Builds executors from matched parser predicates: check canCreateExecutor first, then call create
 * with the command list, optional predefined type, optional default field and the context; create
 * may still return null.
 */
package jetbrains.youtrack.api.commands;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.Suggestable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ICommandExecutorFactory extends Suggestable {

  boolean canCreateExecutor(@NotNull ICommandParserPredicate predicate);

  @Nullable
  ICommandExecutor create(@NotNull ICommandList commandList, @Nullable PredefinedCommandType predefinedId, @Nullable IField defaultField, @NotNull IContext context);
}
