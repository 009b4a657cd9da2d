/*
 * Snapshot of a build entity for XML or JSON output. It always exposes the build name, and it
 * exposes the assembly date only to callers with project admin access.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "build"
)
@XmlType(
  name = "ProjectBuild"
)
public class ProjectBuild {

  @XmlAttribute(
    name = "name"
  )
  private String name;


  @XmlAttribute(
    name = "assembleDate"
  )
  private Long assembleDate;

  /**
   * No-argument constructor, which JAXB binding requires.
   */
  public ProjectBuild() {
    super();
  }

  public ProjectBuild(Entity build, boolean hasProjectAdminAccess) {
    super();

    name = evalName(build, hasProjectAdminAccess);
    assembleDate = evalAssembleDate(build, hasProjectAdminAccess);
  }

  public String getName() {
    return name;
  }

  public Long getAssembleDate() {
    return assembleDate;
  }

  private String evalName(Entity build, boolean hasProjectAdminAccess) {
    return (String)PrimitiveAssociationSemantics.get(build, "name", String.class, null);
  }

  private Long evalAssembleDate(Entity build, boolean hasProjectAdminAccess) {

    // The date is filled in only when the entity is a Build and the caller is a project admin; any
    // other entity or caller gets null.
    if (DnqUtils._instanceOf(build, "Build") && hasProjectAdminAccess) {
      return (Long)PrimitiveAssociationSemantics.get(DnqUtils.cast(build, "Build"), "assembleDate", null);
    }

    return null;
  }
}
