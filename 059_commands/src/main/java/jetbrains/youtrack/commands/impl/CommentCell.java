package jetbrains.youtrack.commands.impl;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Cell with no place in the text: start, end and start token are -1 and containsPos is always
 * false, so no cursor position ever selects it.
 */
public class CommentCell extends AbstractCell {

  public CommentCell() {
    super();
  }

  public boolean containsPos(int pos) {
    return false;
  }

  public int getStart() {
    return -1;
  }

  @Override
  public boolean isError() {
    // A comment cannot be added while the context contains drafts. The cell is then an error, and
    // getText gives the matching message.
    if (getContext().containsDrafts()) {
      return true;
    }
    return false;
  }

  @Override
  public String getText() {
    if (getContext().containsDrafts()) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentCell.Can_t_add_comment_to_draft");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommentCell.Add_Comment");
  }

  public int getEnd() {
    return -1;
  }

  public int getStartToken() {
    return -1;
  }

  public String getDebugDescription() {
    return "comment";
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    return SuggestItem.EMPTY;
  }

  public String getUnderlineStyle() {
    return "field";
  }
}
