// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

/** A rule a property value must satisfy; checked on flush for new entities and changed values. */
public abstract class PropertyConstraint<T> {

  public abstract boolean isValid(T value);

  public abstract String getExceptionMessage(String propertyName, T propertyValue);

  public String getDisplayMessage(String propertyName, T propertyValue) {
    return getExceptionMessage(propertyName, propertyValue);
  }
}
