/*
 * A JAXB bean for one version, written as a version element whose text is the version name and
 * whose attributes carry description, release data, flags and colour. It is filled from an entity
 * through the eval methods, or left empty by the no-argument constructor for unmarshalling, as in
 * the bundle PUT body.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "version")
@XmlType(name = "ProjectVersionBean")
public class ProjectVersionBean {
    @XmlAttribute(name = "description")
    private String description;
    @XmlAttribute(name = "releaseDate")
    private Long releaseDate;
    /**
     * released and archived are primitives, so an unmarshalled element without these attributes
     * reads as false.
     */
    @XmlAttribute(name = "released")
    private boolean released;
    @XmlAttribute(name = "archived")
    private boolean archived;
    @XmlAttribute(name = "colorIndex")
    private Integer colorIndex;
    @XmlValue()
    private String value;

    public ProjectVersionBean() {
    }

    public ProjectVersionBean(Entity version) {
        this.description = evalDescription(version);
        this.releaseDate = evalReleaseDate(version);
        this.released = evalReleased(version);
        this.archived = evalArchived(version);
        this.colorIndex = evalColorIndex(version);
        this.value = evalValue(version);
    }

    public String getDescription() {
        return description;
    }

    public Long getReleaseDate() {
        return releaseDate;
    }

    public boolean getReleased() {
        return released;
    }

    public boolean getArchived() {
        return archived;
    }

    public Integer getColorIndex() {
        return colorIndex;
    }

    public String getValue() {
        return value;
    }

    private String evalDescription(Entity version) {
        // A version without a description yields the text <no description> instead of null.
        return (String) PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>");
    }

    private Long evalReleaseDate(Entity version) {
        return (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null);
    }

    /**
     * The result is unboxed into a primitive, so the property must be stored; ProjectVersionImpl's
     * main constructor ensures this by setting it to false.
     */
    private boolean evalReleased(Entity version) {
        return (Boolean) PrimitiveAssociationSemantics.get(version, "released", Boolean.class, null);
    }

    private boolean evalArchived(Entity version) {
        return (Boolean) PrimitiveAssociationSemantics.get(version, "archived", Boolean.class, null);
    }

    /**
     * A stored 0 or an unset colour (default 0) becomes null, so the attribute is left out; a
     * stored 3 is reported as 3.
     */
    private Integer evalColorIndex(Entity version) {
        Integer value = null;
        if ((Integer) PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, 0) != 0) {
            value = (Integer) PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, 0);
        }
        return value;
    }

    private String evalValue(Entity version) {
        return (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null);
    }
}
