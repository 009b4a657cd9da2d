/*
 * A span of parsed command text that belongs to one command and knows its kind, suggestions,
 * underline style and quick fixes.
 */
package jetbrains.youtrack.api.commands;

import java.util.Collection;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.htmlComponent.bl.Range;

public interface ICell extends Range {
  /**
   * Kinds returned by getType; normal, error, whitespace and permission-denied cells.
   */
  int NORMAL_TYPE = 2;
  int ERROR_TYPE = 3;
  int SPACE_TYPE = 4;
  int INSUFFIENT_PERMISSIONS_TYPE = 5;

  boolean containsPos(int pos);

  ICommand getCommand();

  void setCommand(ICommand command);

  Iterable<SuggestItem> getSuggestions(int pos);

  String getDebugDescription();

  int getType();

  String getText();

  boolean isError();

  int getStartToken();

  String getUnderlineStyle();

  Collection<CommandQuickFix> getQuickFix();
}
