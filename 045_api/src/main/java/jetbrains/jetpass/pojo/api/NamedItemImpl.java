package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.api.NamedItem;

/**
 * An id item with a name. The name starts null unless given to the constructor.
 */
public abstract class NamedItemImpl extends IdItemImpl implements NamedItem {
  private String myName;

  public NamedItemImpl() {
  }

  public NamedItemImpl(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }
}
