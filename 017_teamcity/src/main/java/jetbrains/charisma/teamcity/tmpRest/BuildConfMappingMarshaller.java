/*
 * Converts a build-configuration mapping entity to and from a flat map of string parameters for
 * the integration REST layer. Top-level properties are exported under their own names. Properties
 * of the two linked branch-action entities are exported with a "default." or "feature." prefix.
 * Reading exports every property, but writing restores only the project id, the build type id and
 * the branch-action settings, so names and last-build data survive an edit untouched. Every entity
 * this marshaller handles may be created, modified or removed.
 */
package jetbrains.charisma.teamcity.tmpRest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;

public class BuildConfMappingMarshaller extends IntegrationMarshaller<Entity> {
  public BuildConfMappingMarshaller() {
  }

  /**
   * Builds a new map on each call with a fixed set of keys. String properties are stored as read
   * and may be null. Long and Boolean properties are turned into text by concatenating with an
   * empty string. Each "default.*" or "feature.*" value is read through a fresh to-one lookup of
   * the matching branch-action link.
   */
  public Map<String, String> getAdditionalParams(Entity t) {
    Map<String, String> params = MapSequence.fromMap(new HashMap<String, String>());
    MapSequence.fromMap(params).put("teamcityProjectId", (String) PrimitiveAssociationSemantics.get(t, "teamcityProjectId", String.class, null));
    MapSequence.fromMap(params).put("teamcityProjectName", (String) PrimitiveAssociationSemantics.get(t, "teamcityProjectName", String.class, null));
    MapSequence.fromMap(params).put("teamcityBuildTypeId", (String) PrimitiveAssociationSemantics.get(t, "teamcityBuildTypeId", String.class, null));
    MapSequence.fromMap(params).put("teamcityBuildTypeName", (String) PrimitiveAssociationSemantics.get(t, "teamcityBuildTypeName", String.class, null));
    // Concatenating with "" turns an unset value into the text "null" rather than a null entry.
    // For example, a last build id of 42 becomes "42", while a missing one becomes "null".
    MapSequence.fromMap(params).put("teamcityLastBuildId", "" + ((Long) PrimitiveAssociationSemantics.get(t, "teamcityLastBuildId", Long.class, null)));
    MapSequence.fromMap(params).put("teamcityLastBuildNumber", "" + ((String) PrimitiveAssociationSemantics.get(t, "teamcityLastBuildNumber", String.class, null)));
    MapSequence.fromMap(params).put("teamcityLastBuildAssembled", "" + ((Long) PrimitiveAssociationSemantics.get(t, "teamcityLastBuildAssembled", null)));
    // The default-branch and feature-branch keys are symmetric: the same six properties are read
    // from each link, and only the key prefix differs.
    MapSequence.fromMap(params).put("default.processRedBuilds", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "defaultBranchActions"), "processRedBuilds", Boolean.class, null)));
    MapSequence.fromMap(params).put("default.processMatchingIssues", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "defaultBranchActions"), "processMatchingIssues", Boolean.class, null)));
    MapSequence.fromMap(params).put("default.processRelatedIssues", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "defaultBranchActions"), "processRelatedIssues", Boolean.class, null)));
    MapSequence.fromMap(params).put("default.addEachBuild", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "defaultBranchActions"), "addEachBuild", Boolean.class, null)));
    MapSequence.fromMap(params).put("default.command", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "defaultBranchActions"), "command", String.class, null));
    MapSequence.fromMap(params).put("default.query", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "defaultBranchActions"), "query", String.class, null));
    MapSequence.fromMap(params).put("feature.processRedBuilds", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "featureBranchActions"), "processRedBuilds", Boolean.class, null)));
    MapSequence.fromMap(params).put("feature.processMatchingIssues", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "featureBranchActions"), "processMatchingIssues", Boolean.class, null)));
    MapSequence.fromMap(params).put("feature.processRelatedIssues", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "featureBranchActions"), "processRelatedIssues", Boolean.class, null)));
    MapSequence.fromMap(params).put("feature.addEachBuild", "" + ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "featureBranchActions"), "addEachBuild", Boolean.class, null)));
    MapSequence.fromMap(params).put("feature.command", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "featureBranchActions"), "command", String.class, null));
    MapSequence.fromMap(params).put("feature.query", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(t, "featureBranchActions"), "query", String.class, null));
    return params;
  }

  /**
   * The inverse of getAdditionalParams, but it covers fewer keys. The project and build type names
   * and the three last-build values are not written back, so client edits to those keys are
   * ignored. A string key that is absent from the map is passed on as null.
   */
  public void setAdditionalParams(Entity t, Map<String, String> params) {
    PrimitiveAssociationSemantics.set(t, "teamcityProjectId", MapSequence.fromMap(params).get("teamcityProjectId"), String.class);
    PrimitiveAssociationSemantics.set(t, "teamcityBuildTypeId", MapSequence.fromMap(params).get("teamcityBuildTypeId"), String.class);
    // Boolean.parseBoolean gives true only for "true", in any case. A missing key, "null" or "yes"
    // all store false, so an unset flag exported as "null" comes back as false.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "defaultBranchActions"), "processRedBuilds", Boolean.parseBoolean(MapSequence.fromMap(params).get("default.processRedBuilds")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "defaultBranchActions"), "processMatchingIssues", Boolean.parseBoolean(MapSequence.fromMap(params).get("default.processMatchingIssues")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "defaultBranchActions"), "processRelatedIssues", Boolean.parseBoolean(MapSequence.fromMap(params).get("default.processRelatedIssues")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "defaultBranchActions"), "addEachBuild", Boolean.parseBoolean(MapSequence.fromMap(params).get("default.addEachBuild")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "defaultBranchActions"), "command", MapSequence.fromMap(params).get("default.command"), String.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "defaultBranchActions"), "query", MapSequence.fromMap(params).get("default.query"), String.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "featureBranchActions"), "processRedBuilds", Boolean.parseBoolean(MapSequence.fromMap(params).get("feature.processRedBuilds")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "featureBranchActions"), "processMatchingIssues", Boolean.parseBoolean(MapSequence.fromMap(params).get("feature.processMatchingIssues")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "featureBranchActions"), "processRelatedIssues", Boolean.parseBoolean(MapSequence.fromMap(params).get("feature.processRelatedIssues")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "featureBranchActions"), "addEachBuild", Boolean.parseBoolean(MapSequence.fromMap(params).get("feature.addEachBuild")), Boolean.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "featureBranchActions"), "command", MapSequence.fromMap(params).get("feature.command"), String.class);
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(t, "featureBranchActions"), "query", MapSequence.fromMap(params).get("feature.query"), String.class);
  }

  /**
   * All three permission checks return true unconditionally, whatever the entity.
   */
  public boolean allowModification(Entity t) {
    return true;
  }

  public boolean allowConstruction() {
    return true;
  }

  public boolean allowRemoval(Entity t) {
    return true;
  }
}
