/*
 * JAXB-serializable snapshot of a users bundle: its name, its groups and its users, all computed
 * once in the constructor. With `plainUserList` true, `user` holds every user the bundle resolves
 * to through `UsersBundleImpl.getUsers`, and no groups are read. Otherwise groups and individually
 * added users are listed separately. The no-argument constructor serves JAXB.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "userBundle")
@XmlType(name = "UserFieldBundle")
public class UserFieldBundle {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "userGroup")
  private List<UserGroupRef> userGroup;
  @XmlElement(name = "user")
  private List<UserRef> user;

  public UserFieldBundle() {
  }

  /**
   * `plainUserList` selects between the flattened user list and the separate
   * groups-plus-individuals form.
   */
  public UserFieldBundle(final Entity bundle, final boolean plainUserList) {
    this.name = evalName(bundle, plainUserList);
    this.userGroup = ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), evalUserGroup(bundle, plainUserList));
    this.user = ListSequence.fromListWithValues(new ArrayList<UserRef>(), evalUser(bundle, plainUserList));
  }

  public String getName() {
    return name;
  }

  public List<UserGroupRef> getUserGroup() {
    return userGroup;
  }

  public List<UserRef> getUser() {
    return user;
  }

  /**
   * Null when the bundle has no name.
   */
  private String evalName(Entity bundle, boolean plainUserList) {
    return  ((String)PrimitiveAssociationSemantics.get(bundle, "name", String.class, null));
  }

  /**
   * Returns null for a plain list, because there all group members are already folded into the
   * user list.
   */
  private List<UserGroupRef> evalUserGroup(final Entity bundle, final boolean plainUserList) {
    return  (plainUserList?null:(List<UserGroupRef>)ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(AssociationSemantics.getToMany(bundle, "groups")).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    })));
  }

  /**
   * In plain mode all resolved users of the bundle are listed. Otherwise only the `individuals`
   * association is read, so users who come only through a group are left out.
   */
  private List<UserRef> evalUser(final Entity bundle, final boolean plainUserList) {
    return  ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable((plainUserList?(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle)):AssociationSemantics.getToMany(bundle, "individuals"))).select(new ISelector<Entity, UserRef>() {
      public UserRef select(Entity it) {
        return new UserRef(it);
      }
    }));
  }
}
