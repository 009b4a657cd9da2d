package jetbrains.charisma.smartui.update;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

/**
 * The "featureList" bean: the new features to tell users about.
 */
public class FeatureList {
  private List<Feature> features = new ArrayList<Feature>();

  public void setFeatures(List<Feature> features) {
    this.features = features;
  }

  public List<Feature> getFeatures() {
    return features;
  }

  /**
   * The features the user has not seen yet.
   */
  public Iterable<Feature> getUnseenFeatures(Entity user) {
    List<Feature> result = new ArrayList<Feature>();
    for (Feature feature : features) {
      if (feature.isUnseen(user)) {
        result.add(feature);
      }
    }
    return result;
  }
}
