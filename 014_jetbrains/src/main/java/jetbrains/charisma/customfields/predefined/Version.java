/*
 * Builds an XML-bindable snapshot of a version entity, where the caller's project-admin flag
 * decides how much of it is exposed. The entity constructor runs one eval method per field, and
 * each reads its value from the entity through PrimitiveAssociationSemantics. The name is always
 * filled, while description, release date and the two status flags stay null unless the caller has
 * admin access. The getters only return the stored fields, and the XmlAttribute annotations map
 * those fields to attributes of the version element.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "version"
)
@XmlType(
  name = "Version"
)
public class Version {
  /**
   * JAXB needs a no-argument constructor to create instances when unmarshalling.
   */
  public Version() {
  }

  /**
   * Each field is set exactly once here, and nothing changes it afterwards.
   */
  public Version(Entity version, boolean hasProjectAdminAccess) {
    name = evalName(version, hasProjectAdminAccess);
    description = evalDescription(version, hasProjectAdminAccess);
    releaseDate = evalReleaseDate(version, hasProjectAdminAccess);
    isReleased = evalIsReleased(version, hasProjectAdminAccess);
    isArchived = evalIsArchived(version, hasProjectAdminAccess);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Long getReleaseDate() {
    return releaseDate;
  }

  public Boolean getIsReleased() {
    return isReleased;
  }

  public Boolean getIsArchived() {
    return isArchived;
  }

  @XmlAttribute(
    name = "name"
  )
  private String name;

  @XmlAttribute(
    name = "description"
  )
  private String description;

  @XmlAttribute(
    name = "releaseDate"
  )
  private Long releaseDate;

  @XmlAttribute(
    name = "isReleased"
  )
  private Boolean isReleased;

  @XmlAttribute(
    name = "isArchived"
  )
  private Boolean isArchived;

  /**
   * Name ignores the access flag, so non-admin callers receive only this attribute.
   */
  private String evalName(Entity version, boolean hasProjectAdminAccess) {
    return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null);
  }

  private String evalDescription(Entity version, boolean hasProjectAdminAccess) {
    if (hasProjectAdminAccess) {
      // For admins a missing description becomes "", which sets it apart from the null that
      // non-admin callers get.
      return (PrimitiveAssociationSemantics.get(version, "description", String.class, null) == null ? "" : (String) PrimitiveAssociationSemantics.get(version, "description", String.class, null));
    } else {
      return null;
    }
  }

  private Long evalReleaseDate(Entity version, boolean hasProjectAdminAccess) {
    // Both conditions are required, so an admin viewing an entity that is not a ProjectVersion
    // gets null here but false from the flag methods below.
    if (DnqUtils._instanceOf(version, "ProjectVersion") && hasProjectAdminAccess) {
      return (Long) PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "releaseDate", null);
    }
    return null;
  }

  private Boolean evalIsReleased(Entity version, boolean hasProjectAdminAccess) {
    // There are three outcomes: null without admin access, false for a non-ProjectVersion entity,
    // and otherwise the stored released value.
    if (hasProjectAdminAccess) {
      if (DnqUtils._instanceOf(version, "ProjectVersion")) {
        return (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "released", Boolean.class, null);
      }
      return false;
    }
    return null;
  }

  /**
   * This follows the same null/false/stored pattern as evalIsReleased, but for the archived
   * property.
   */
  private Boolean evalIsArchived(Entity version, boolean hasProjectAdminAccess) {
    if (hasProjectAdminAccess) {
      if (DnqUtils._instanceOf(version, "ProjectVersion") && hasProjectAdminAccess) {
        return (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "archived", Boolean.class, null);
      }
      return false;
    }
    return null;
  }
}
