package jetbrains.jetpass.pojo.api.feature;

import jetbrains.jetpass.api.feature.HubFeature;

/**
 * A feature of the service, identified by its key, with a display name.
 */
public class HubFeatureImpl implements HubFeature {
  private String myKey;
  private String myName;

  public HubFeatureImpl() {
  }

  public HubFeatureImpl(String key, String name) {
    myKey = key;
    myName = name;
  }

  public String getKey() {
    return myKey;
  }

  public void setKey(String value) {
    myKey = value;
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }
}
