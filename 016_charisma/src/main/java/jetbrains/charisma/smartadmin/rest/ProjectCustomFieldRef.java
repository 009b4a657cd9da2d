/*
 * Gives a short reference to a project custom field: its prototype name plus the admin REST URL
 * where the full field can be fetched. It shares the projectCustomField root element name with
 * ProjectCustomField but declares its own XML type.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "projectCustomField"
)
@XmlType(
  name = "ProjectCustomFieldRef"
)
public class ProjectCustomFieldRef {

  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "url"
  )
  private String url;


  public ProjectCustomFieldRef() {
  }


  public ProjectCustomFieldRef(Entity field) {
    this.name = evalName(field);
    this.url = evalUrl(field);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity field) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  private String evalUrl(Entity field) {
    // The URL combines the owning project's shortName with the prototype name; project JT and
    // field Priority give admin/project/JT/customfield/Priority.
    return RestAdminUrls.getProjectCustomFieldUrl((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "shortName", String.class, null), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)).toString();
  }
}
