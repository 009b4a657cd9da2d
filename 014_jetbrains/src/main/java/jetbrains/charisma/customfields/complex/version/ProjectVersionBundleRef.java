/*
 * A short bundle reference, written as a versionBundle element with only the name and REST url,
 * which the listing endpoint returns instead of full version lists.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "versionBundle")
@XmlType(name = "ProjectVersionBundleRef")
public class ProjectVersionBundleRef {
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "url")
    private String url;

    public ProjectVersionBundleRef() {
    }

    public ProjectVersionBundleRef(Entity bundle) {
        this.name = evalName(bundle);
        this.url = evalUrl(bundle);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    private String evalName(Entity bundle) {
        return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    }

    /**
     * The url comes from the bundle's ProjectVersionsBundleImpl and is turned into a string once,
     * at construction.
     */
    private String evalUrl(Entity bundle) {
        return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getRestUrl(bundle).toString();
    }
}
