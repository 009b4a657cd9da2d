/*
 * Mutable holder pairing an alias id with an action string; both start null and are stored exactly
 * as given, with no checks.
 */
package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.api.Alias;

public class AliasImpl implements Alias {

  // Fields

  private String myId;
  private String myAction;

  // Constructors

  public AliasImpl() {
  }

  // Getters and setters

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  public String getAction() {
    return myAction;
  }

  public void setAction(String value) {
    myAction = value;
  }

}
