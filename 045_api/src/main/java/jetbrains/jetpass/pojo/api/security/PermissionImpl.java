package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

/**
 * A permission: its key, the entity type and operation it allows, and whether it is granted
 * globally rather than per project. All fields are null until set.
 */
public class PermissionImpl extends NamedItemImpl implements Permission {
  private String myKey;
  private String myDescription;
  private String myEntityType;
  private String myOperation;
  private Boolean myGlobal;

  public PermissionImpl() {
  }

  public String getKey() {
    return myKey;
  }

  public void setKey(String value) {
    myKey = value;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }

  public String getEntityType() {
    return myEntityType;
  }

  public void setEntityType(String value) {
    myEntityType = value;
  }

  public String getOperation() {
    return myOperation;
  }

  public void setOperation(String value) {
    myOperation = value;
  }

  public Boolean isGlobal() {
    return myGlobal;
  }

  public void setGlobal(Boolean value) {
    myGlobal = value;
  }
}
