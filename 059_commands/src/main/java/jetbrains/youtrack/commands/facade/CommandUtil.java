package jetbrains.youtrack.commands.facade;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParser;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.commands.impl.CommandsParserFactory;

/**
 * Entry point of the command language for the REST resources and the command service: parses a
 * command text against the keyword trees and tells which of the parsed commands are shown.
 */
public class CommandUtil {
  private CommandUtil() {
  }

  /**
   * Parses the text with the parser for the current user (a banned user gets a list that cannot
   * run), reading the keyword trees under their read lock.
   */
  public static ICommandList parse(final String text, final IContext context) {
    final ICommandParser parser = CommandsParserFactory.create();
    return getPrefixTrees().read(new _FunctionTypes._return_P1_E0<ICommandList, IPrefixTreesData>() {
      public ICommandList invoke(IPrefixTreesData data) {
        return parser.parse(data, text, context);
      }
    });
  }

  /**
   * The commands of the list that either do something or report an error, in text order; spaces,
   * the end of the text and other commands with nothing to do are left out.
   */
  public static List<ICommand> getValidCommands(ICommandList commandList) {
    List<ICommand> result = new ArrayList<ICommand>();
    for (ICommand command : Sequence.fromIterable(commandList.getCommands())) {
      if (command.getCommandExecutor() != null || command.isError()) {
        result.add(command);
      }
    }
    return result;
  }

  static IPrefixTrees getPrefixTrees() {
    return (IPrefixTrees) ServiceLocator.getBean("prefixTrees");
  }
}
