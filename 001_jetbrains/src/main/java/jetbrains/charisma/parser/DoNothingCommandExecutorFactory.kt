/*
 * Provides default command-executor factory behaviour that accepts no predicate and creates no
 * executor, so implementers inherit an inert factory.
 */
package jetbrains.charisma.parser

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField

public interface DoNothingCommandExecutorFactory : ICommandExecutorFactory {
  override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean = false

  /**
   * Returns null even if called directly, matching the false answer from canCreateExecutor.
   */
  override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? = null
}
