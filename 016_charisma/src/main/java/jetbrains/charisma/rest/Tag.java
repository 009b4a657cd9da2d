/*
 * Builds the REST view of a tag entity, marshalled as a search element. The view holds the tag's
 * name, the names of the groups it is shared with for viewing and for updating, and whether the
 * tag's owner has an UNTAG_ON_RESOLVE rule on it. Each attribute is read through DNQ association
 * semantics or the WatchFolderImpl persistent class that DnqUtils resolves for the entity.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.watchFolder.RuleType;

@XmlRootElement(name = "search")
@XmlType(name = "Tag")
public class Tag {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "visibleForGroup")
  private String visibleForGroup;
  @XmlAttribute(name = "updatableByGroup")
  private String updatableByGroup;
  @XmlAttribute(name = "untagOnResolve")
  private boolean untagOnResolve;

  public Tag() {
  }

  public Tag(Entity tag) {
    this.name = this.evalName(tag);
    this.visibleForGroup = this.evalVisibleForGroup(tag);
    this.updatableByGroup = this.evalUpdatableByGroup(tag);
    this.untagOnResolve = this.evalUntagOnResolve(tag);
  }

  public String getName() {
    return name;
  }

  public String getVisibleForGroup() {
    return visibleForGroup;
  }

  public String getUpdatableByGroup() {
    return updatableByGroup;
  }

  public boolean getUntagOnResolve() {
    return untagOnResolve;
  }

  private String evalName(Entity tag) {
    // A missing name falls back to IssueFolderImpl.getNullName() instead of null.
    return (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalVisibleForGroup(Entity tag) {
    // A null share group yields null, so the visibleForGroup attribute is left out. Otherwise the
    // group's name is read, falling back to the all-users group name in the current locale when
    // the name is absent.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getShareGroup(tag), null) ? null : (String) PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getShareGroup(tag), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }

  private String evalUpdatableByGroup(Entity tag) {
    // Same rule as visibleForGroup, but using the update share group, so a tag with no update
    // group has no updatableByGroup attribute.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getUpdateShareGroup(tag), null) ? null : (String) PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getUpdateShareGroup(tag), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }

  private boolean evalUntagOnResolve(Entity tag) {
    // The owner is read from the tag's owner association and passed, together with the tag, to
    // isWatched with the UNTAG_ON_RESOLVE rule type.
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isWatched(AssociationSemantics.getToOne(tag, "owner"), RuleType.UNTAG_ON_RESOLVE, tag);
  }
}
