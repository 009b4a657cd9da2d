/*
 * Renders a saved-search entity as a search element. Its name becomes an attribute, as do the
 * names of the groups it is shared with for viewing and for updating, and the query text becomes
 * the element's content. All four values are read once in the constructor through the entity's
 * WatchFolder and SavedQuery persistent class instances.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(
  name = "search"
)
@XmlType(
  name = "SavedSearch"
)
public class SavedSearch {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "visibleForGroup")
  private String visibleForGroup;
  @XmlAttribute(name = "updatableByGroup")
  private String updatableByGroup;
  @XmlValue
  private String value;

  public SavedSearch() {
  }

  public SavedSearch(Entity query) {
    this.name = evalName(query);
    this.visibleForGroup = evalVisibleForGroup(query);
    this.updatableByGroup = evalUpdatableByGroup(query);
    this.value = evalValue(query);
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

  public String getValue() {
    return value;
  }

  private String evalName(Entity query) {
    return (String) PrimitiveAssociationSemantics.get(query, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalVisibleForGroup(Entity query) {
    // Returns null when no share group is set, so the attribute is left out. Otherwise it returns
    // the group's name, passing UserGroupImpl.getAllUsersGroupNameInLocale() as the fallback. The
    // share group is fetched twice, once for the test and once for the read.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getShareGroup(query), null) ? null : (String) PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getShareGroup(query), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }

  private String evalUpdatableByGroup(Entity query) {
    // Same pattern as evalVisibleForGroup, but on the update share group.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getUpdateShareGroup(query), null) ? null : (String) PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getUpdateShareGroup(query), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }

  private String evalValue(Entity query) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(query, "SavedQuery")).getQuery(query);
  }
}
