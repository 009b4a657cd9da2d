/*
 * JAXB element "subsystem" describing one subsystem value of a project. It carries the subsystem's
 * name, its owner's login as default assignee, and whether it is the project's default subsystem.
 * All three are computed once in the two-entity constructor. The default flag compares against
 * SuppliedFieldsUtil.getDefaultSubsystem for the same project.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

@XmlRootElement(
  name = "subsystem"
)
@XmlType(
  name = "Subsystem"
)
public class Subsystem {
  public Subsystem() {
  }

  public Subsystem(Entity subsystem, Entity project) {
    name = evalName(subsystem, project);
    defaultAssignee = evalDefaultAssignee(subsystem, project);
    isDefault = evalIsDefault(subsystem, project);
  }

  public String getName() {
    return name;
  }

  public String getDefaultAssignee() {
    return defaultAssignee;
  }

  public boolean getIsDefault() {
    return isDefault;
  }

  @XmlAttribute(
    name = "name"
  )
  private String name;

  @XmlAttribute(
    name = "defaultAssignee"
  )
  private String defaultAssignee;

  @XmlAttribute(
    name = "isDefault"
  )
  private boolean isDefault;

  private String evalName(Entity subsystem, Entity project) {
    return (String) PrimitiveAssociationSemantics.get(subsystem, "name", String.class, null);
  }

  private String evalDefaultAssignee(Entity subsystem, Entity project) {
    // the assignee is only exposed to users allowed to update the project
    if (((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project)) {
      // Only OwnedField values have an owner, so other subsystem kinds report an empty assignee
      // rather than null.
      if (DnqUtils._instanceOf(subsystem, "OwnedField")) {
        Entity owner = AssociationSemantics.getToOne(DnqUtils.cast(subsystem, "OwnedField"), "owner");
        // A missing owner gives an empty string. An owner whose login is unset falls back to the
        // "<no user>" default.
        return (EntityOperations.equals(owner, null) ? "" : (String) PrimitiveAssociationSemantics.get(owner, "login", String.class, "<no user>"));
      }
      return "";
    }
    // Null here means the caller lacks update access, so the defaultAssignee attribute is left out
    // of the output instead of shown empty.
    return null;
  }

  private boolean evalIsDefault(Entity subsystem, Entity project) {
    // A null project gives false without any lookup. Otherwise the subsystem is default only if it
    // equals the first default value of the project's subsystem field.
    return (EntityOperations.equals(project, null) ? false : EntityOperations.equals(SuppliedFieldsUtil.getDefaultSubsystem(project), subsystem));
  }
}
