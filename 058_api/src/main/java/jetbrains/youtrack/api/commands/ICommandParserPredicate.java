/*
 * Prefix-tree predicate holding the parse state a factory needs: context, command type, field,
 * primary-only flag, command list and suggestion mode.
 */
package jetbrains.youtrack.api.commands;

import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

public interface ICommandParserPredicate extends IPredicate {

  IContext getContext();

  PredefinedCommandType getCommandType();

  IField getField();

  boolean onlyPrimary();

  ICommandList getCommandList();

  boolean isSuggest();
}
