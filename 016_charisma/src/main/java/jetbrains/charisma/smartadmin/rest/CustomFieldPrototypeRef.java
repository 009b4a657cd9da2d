/*
 * Builds a short reference to a custom field prototype: its name, a localized display name and the
 * REST URL built from the name.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeRef")
public class CustomFieldPrototypeRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "localizedName")
  private String localizedName;
  @XmlAttribute(name = "url")
  private String url;

  public CustomFieldPrototypeRef() {
  }

  public CustomFieldPrototypeRef(Entity prototype) {
    this.name = evalName(prototype);
    this.localizedName = evalLocalizedName(prototype);
    this.url = evalUrl(prototype);
  }

  private String evalName(final Entity prototype) {
    return PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  private String evalLocalizedName(final Entity prototype) {
    // Unlike CustomFieldPrototypeBean, which reads the stored localizedName property, this uses
    // the persistent class's getNamePresentation.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype);
  }

  private String evalUrl(final Entity prototype) {
    // The URL is derived from the stored name alone, through RestAdminUrls.getCustomFieldUrl.
    return RestAdminUrls.getCustomFieldUrl(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).toString();
  }

  public String getName() {
    return name;
  }

  public String getLocalizedName() {
    return localizedName;
  }

  public String getUrl() {
    return url;
  }
}
