/*
 * Renders a saved-query entity as a query element with its name and its query text, both taken
 * once in the constructor.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(
  name = "query"
)
@XmlType(
  name = "Query"
)
public class Query {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "query")
  private String query;

  public Query() {
  }

  public Query(Entity savedQuery) {
    this.name = evalName(savedQuery);
    this.query = evalQuery(savedQuery);
  }

  public String getName() {
    return name;
  }

  public String getQuery() {
    return query;
  }

  private String evalName(Entity savedQuery) {
    // The fallback for the name read is IssueFolderImpl.getNullName().
    return (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalQuery(Entity savedQuery) {
    // The query text is not a plain property read: the entity's SavedQuery persistent class
    // instance supplies it through getQuery.
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
  }
}
