package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.IdItem;

abstract public class IdItemImpl implements IdItem {

  // Fields

  private String myId;
  private Iterable<String> myAliasIds;
  private Iterable<Alias> myAliases;

  /**
   * an object is equal to another object if their ids are equal
   *
   */
  @Override
  public boolean equals(Object that) {
    // Equality is by id only: any IdItem with an equal non-null id matches, whatever its class. An
    // item with a null id equals only itself.
    if (that == this) return true;
    if (that == null) return false;
    if (getId() == null) return false;

    if (that instanceof IdItem) {
      return equal(getId(), ((IdItem) that).getId());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // A null id falls back to the identity hash, matching equals. Changing the id of an item
    // already in a hash set or map leaves it under its old hash.
    if (getId() == null) return System.identityHashCode(this);
    else return getId().hashCode();
  }

  // Getters and setters

  /**
   * Object identifier
   *
   */
  @Override
  public String getId() {
    return myId;
  }

  /**
   * Object identifier
   *
   */
  public void setId(String value) {
    myId = value;
  }

  /**
   * Ids of all object identifiers
   *
   */
  public Iterable<String> getAliasIds() {
    return myAliasIds;
  }

  /**
   * Ids of all object identifiers
   *
   */
  public void setAliasIds(Iterable<String> value) {
    myAliasIds = value;
  }

  /**
   * Set of all object identifiers
   *
   */
  public Iterable<Alias> getAliases() {
    return myAliases;
  }

  /**
   * Set of all object identifiers
   *
   */
  public void setAliases(Iterable<Alias> value) {
    myAliases = value;
  }

  private static boolean equal(Object first, Object second) {
    // Null-safe comparison. first is never null when called from equals, since a null id returns
    // false before this point.
    return first != null ? first.equals(second) : first == second;
  }

}
