/*
 * Carries out one parsed command on the given activity entity, bound to a field, with text for
 * display and debugging.
 */
package jetbrains.youtrack.api.commands;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

public interface ICommandExecutor {
  String getDebugDescription();

  String getPresentation();

  void execute(Entity activity);

  IField getField();

  boolean isTailCommand();
}
