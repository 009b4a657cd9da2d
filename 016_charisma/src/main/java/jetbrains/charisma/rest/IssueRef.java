/*
 * Builds a short XML reference to an issue: its readable id, an entity id string produced by the
 * typeConvertManager bean, and the REST URL of the issue. All three values are computed once in
 * the Entity constructor and written as child elements, not as attributes.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@XmlRootElement(
   name = "issue"
)
@XmlType(
   name = "IssueRef"
)
public class IssueRef {
  @XmlElement(
     name = "id"
  )
  private String id;
  @XmlElement(
     name = "entityId"
  )
  private String entityId;
  @XmlElement(
     name = "url"
  )
  private String url;

  public IssueRef() {
  }

  public IssueRef(Entity i) {
    this.id = this.evalId(i);
    this.entityId = this.evalEntityId(i);
    this.url = this.evalUrl(i);
  }

  public String getId() {
    return this.id;
  }

  public String getEntityId() {
    return this.entityId;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalId(final Entity i) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i);
  }

  private String evalEntityId(final Entity i) {
    // The typeConvertManager bean turns the entity into its string form, so entityId differs from
    // the readable id.
    return ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(i);
  }

  /**
   * The URL is the REST root path plus issue and then the readable id, with an empty
   * query-parameter list. For example, id P-7 gives a path ending in issue/P-7.
   */
  private String evalUrl(final Entity i) {
    return UrlUtil.getRestPathUri(new String[]{"issue"}).addPathElements(new String[]{((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i)}).addQueryParameters(new QueryParameter[]{}).toString();
  }
}
