/*
 * A short reference to a builds bundle that holds only its name and REST URL, both as attributes.
 * It shares the buildBundle root element name with BuildBundleBean, but it does not list builds.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlType(
    name = "BuildBundleRef"
)
@XmlRootElement(
    name = "buildBundle"
)
public class BuildBundleRef {
  @XmlAttribute(
      name = "name"
  )
  private String name;
  @XmlAttribute(
      name = "url"
  )
  private String url;

  public BuildBundleRef() {
  }

  public BuildBundleRef(final Entity bundle) {
    this.name = this.evalName(bundle);
    this.url = this.evalUrl(bundle);
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalName(final Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(final Entity bundle) {
    // The URL comes from the bundle's persistent class as a REST URL object and is stored as its
    // string form.
    return ((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getRestUrl(bundle).toString();
  }
}
