/*
 * Builds a JAXB-serializable snapshot of an issue folder entity for REST output. The entity
 * constructor fills every field once through its private eval helpers, and the getters only return
 * those stored values, so later changes to the entity are not reflected. Most fields come from
 * folder helpers such as SpecialFolders and IssueFolderUtil. The pinned flag also depends on the
 * user returned by the "currentUser" bean at construction time.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(
  name = "issueFolder"
)
@XmlType(
  name = "IssueFolder"
)
public class IssueFolder {
  @XmlAttribute(
    name = "id"
  )
  private String id;
  @XmlAttribute(
    name = "name"
  )
  private String name;

  @XmlAttribute(
    name = "presentation"
  )
  private String presentation;
  @XmlAttribute(
    name = "fqFolderId"
  )
  private String fqFolderId;
  @XmlAttribute(
    name = "query"
  )
  private String query;
  @XmlAttribute(
    name = "pinned"
  )
  private boolean pinned;
  @XmlElement(
    name = "issuesUrl"
  )
  private String issuesUrl;

  /**
   * The no-argument constructor leaves every field null or false; JAXB needs it to create
   * instances.
   */
  public IssueFolder() {
  }

  public IssueFolder(Entity folder) {
    this.id = evalId(folder);
    this.name = evalName(folder);
    this.presentation = evalPresentation(folder);
    this.fqFolderId = evalFqFolderId(folder);
    this.query = evalQuery(folder);
    this.pinned = evalPinned(folder);
    this.issuesUrl = evalIssuesUrl(folder);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getPresentation() {
    return presentation;
  }

  public String getFqFolderId() {
    return fqFolderId;
  }

  public String getQuery() {
    return query;
  }

  public boolean getPinned() {
    return pinned;
  }

  public String getIssuesUrl() {
    return issuesUrl;
  }

  private String evalId(final Entity folder) {
    return folder.getId().toString();
  }

  private String evalName(final Entity folder) {
    // Passes IssueFolderImpl.getNullName() as the last argument, the same value that
    // evalPresentation passes to SpecialFolders.getDisplayName.
    return (String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalPresentation(final Entity folder) {
    return SpecialFolders.getDisplayName(folder, IssueFolderImpl.getNullName());
  }

  private String evalFqFolderId(final Entity folder) {
    return SpecialFolders.getFqFolderId(folder);
  }

  /**
   * The query string is read from the folder's ordered-issues provider rather than stored on this
   * object.
   */
  private String evalQuery(final Entity folder) {
    return IssueFolderUtil.getOrderedIssuesProvider(folder).getQuery();
  }

  private boolean evalPinned(final Entity folder) {
    // Reads the user from the "currentUser" bean at call time, so two users serializing the same
    // folder can get different pinned values. The entity is passed both to find the
    // IssueFolderImpl instance and as the argument to isNotUnpinned.
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isNotUnpinned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder);
  }

  private String evalIssuesUrl(final Entity folder) {
    // Passes an empty string as the second argument to SpecialFolders.getUrl.
    return SpecialFolders.getUrl(folder, "");
  }
}
