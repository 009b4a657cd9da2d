/*
 * Chooses a JarCommand from the command-line arguments once, in the constructor, and getCommand
 * then returns that same instance. The first argument selects the command. With no arguments, or
 * when the first argument is not a known keyword, the result is configure-and-run. "stop" and
 * "configure" receive the remaining arguments, with "configure" first parsing them through
 * ConfigurePropertiesParser. "list-properties" and "rerun" throw UnsupportedOperationException
 * from the constructor. The public constructor uses an MBeanJvmOptionsLoader, and the
 * package-private one accepts any loader.
 */
package com.jetbrains.bundle.jar.cli;

import com.jetbrains.bundle.jar.cli.command.JarCommand;
import com.jetbrains.bundle.jar.cli.command.impl.ConfigureAndRunCommand;
import com.jetbrains.bundle.jar.cli.command.impl.ConfigureCommand;
import com.jetbrains.bundle.jar.cli.command.impl.ConfigurePropertiesParser;
import com.jetbrains.bundle.jar.cli.command.impl.StopCommand;
import com.jetbrains.bundle.jar.jvmoption.JvmOptionsLoader;
import com.jetbrains.bundle.jar.jvmoption.impl.MBeanJvmOptionsLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class CommandParser {
  private String[] myArgsFromCli;
  @NotNull private final JarCommand myCommand;
  @NotNull private final Properties myJarProperties;
  @NotNull private final JvmOptionsLoader myJvmOptionsLoader;

  public CommandParser(@NotNull String[] argsFromCli, @NotNull Properties jarProperties) {
    this(argsFromCli, jarProperties, new MBeanJvmOptionsLoader());
  }

  /**
   * All fields must be assigned before parseCommand runs, because it reads them.
   */
  CommandParser(@NotNull String[] argsFromCli, @NotNull Properties jarProperties, @NotNull JvmOptionsLoader jvmOptionsLoader) {
    myJarProperties = jarProperties;
    myArgsFromCli = argsFromCli;
    myJvmOptionsLoader = jvmOptionsLoader;
    myCommand = parseCommand();
  }

  @NotNull
  private JarCommand parseCommand() {
    JarCommand command;
    if (myArgsFromCli.length == 0) {
      command = new ConfigureAndRunCommand(Collections.emptyList(), myJvmOptionsLoader, myJarProperties);
    }
    else {
      String firstArg = myArgsFromCli[0];
      switch (firstArg) {
        case "stop": {
          // The subList skips the keyword; for example, ["stop", "-x"] yields ["-x"]. The list is
          // a view backed by the CLI array, not a copy.
          command = new StopCommand(Arrays.asList(myArgsFromCli).subList(1, myArgsFromCli.length), myJarProperties);
          break;
        }
        case "list-properties": {
          throw new UnsupportedOperationException("list-properties command is not supported");
        }
        case "configure": {
          List<String> argumentsList = Arrays.asList(myArgsFromCli).subList(1, myArgsFromCli.length);
          ConfigurePropertiesParser configurePropertiesParser = new ConfigurePropertiesParser(argumentsList,
                                                                                              myJvmOptionsLoader,
                                                                                              myJarProperties);
          // Passes false where ConfigureAndRunCommand passes true for the same parameter.
          command = new ConfigureCommand(configurePropertiesParser.getParsedArguments(), false, myJarProperties);
          break;
        }
        case "rerun": {
          throw new UnsupportedOperationException("rerun command is not supported");
        }
        default: {
          // Every argument is passed, including the first; for example, ["-Dfoo=bar"] is treated
          // as configure-and-run with that one argument.
          command = new ConfigureAndRunCommand(Arrays.asList(myArgsFromCli), myJvmOptionsLoader, myJarProperties);
          break;
        }
      }
    }
    return command;
  }

  @NotNull
  public JarCommand getCommand() {
    return myCommand;
  }
}
