package jetbrains.youtrack.integration.rest;

import java.util.Map;

/**
 * Reads and writes the integration-specific settings of a server or processor entity as flat
 * string parameters of the old REST API. Unless a subclass says otherwise, its entities may be
 * created, changed and removed.
 */
public abstract class IntegrationMarshaller<T> {
  public abstract Map<String, String> getAdditionalParams(T t);

  public abstract void setAdditionalParams(T t, Map<String, String> params);

  public boolean allowModification(T t) {
    return true;
  }

  public boolean allowConstruction() {
    return true;
  }

  public boolean allowRemoval(T t) {
    return true;
  }
}
