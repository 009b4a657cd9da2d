/*
 * Gives a build entity typed accessors for its build server fields: a to-one link to the server
 * and four string properties for the build's id, configuration id, configuration name and branch.
 * get makes a new wrapper on each call that holds nothing but the entity, so every read and write
 * goes straight to the entity's stored properties.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

/**
 * What a build of a build field knows of the build server build it stands for: the server, the
 * build's id there, its build configuration and its branch.
 */
public class TeamcityBuild {
  private final Entity build;

  private TeamcityBuild(Entity build) {
    this.build = build;
  }

  public static TeamcityBuild get(Entity build) {
    return new TeamcityBuild(build);
  }

  public Entity getServer() {
    return AssociationSemantics.getToOne(build, "teamcityServer");
  }

  public void setServer(Entity server) {
    DirectedAssociationSemantics.setToOne(build, "teamcityServer", server);
  }

  /**
   * Each getter returns null when its property is unset, since null is passed as the default.
   */
  public String getBuildId() {
    return (String) PrimitiveAssociationSemantics.get(build, "teamcityBuildId", String.class, null);
  }

  /**
   * The build id is kept as a string here, while the mapping stores its last build id as a Long.
   */
  public void setBuildId(String buildId) {
    PrimitiveAssociationSemantics.set(build, "teamcityBuildId", buildId, String.class);
  }

  public String getBuildTypeId() {
    return (String) PrimitiveAssociationSemantics.get(build, "teamcityBuildTypeId", String.class, null);
  }

  public void setBuildTypeId(String buildTypeId) {
    PrimitiveAssociationSemantics.set(build, "teamcityBuildTypeId", buildTypeId, String.class);
  }

  public String getBuildTypeName() {
    return (String) PrimitiveAssociationSemantics.get(build, "teamcityBuildTypeName", String.class, null);
  }

  public void setBuildTypeName(String buildTypeName) {
    PrimitiveAssociationSemantics.set(build, "teamcityBuildTypeName", buildTypeName, String.class);
  }

  public String getBranch() {
    return (String) PrimitiveAssociationSemantics.get(build, "teamcityBranch", String.class, null);
  }

  public void setBranch(String branch) {
    PrimitiveAssociationSemantics.set(build, "teamcityBranch", branch, String.class);
  }
}
