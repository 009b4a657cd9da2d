/*
 * Defaults shared by command executors: not a tail command and bound to no field.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.parser.IField;

public abstract class BaseCommandExecutor implements ICommandExecutor {

  public BaseCommandExecutor() {
    super();
  }

  public boolean isTailCommand() {
    return false;
  }

  public IField getField() {
    return null;
  }
}
