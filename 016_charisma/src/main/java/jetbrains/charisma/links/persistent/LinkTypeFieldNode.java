package jetbrains.charisma.links.persistent;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.youtrack.api.parser.FieldAlias;

/**
 * The entry of a link field in the tree of fields, under one of its aliases.
 */
public class LinkTypeFieldNode extends BaseFieldNode {
  public LinkTypeFieldNode(LinkTypeField field, FieldAlias alias) {
    super(field, alias);
  }

  @Override
  public LinkTypeField getField() {
    return (LinkTypeField) super.getField();
  }
}
