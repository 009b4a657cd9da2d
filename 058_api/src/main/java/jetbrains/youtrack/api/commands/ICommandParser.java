/*
 * Turns command text into an ICommandList, using the prefix trees for matching words and the
 * context for meaning.
 */
package jetbrains.youtrack.api.commands;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IPrefixTreesData;

public interface ICommandParser {
  ICommandList parse(IPrefixTreesData prefixTrees, String text, IContext context);
}
