/*
 * A JAXB bean for a whole bundle, written as a versions element with a name attribute and one
 * version child per version. Built from an entity, it lists the versions by ordinal; unmarshalled,
 * it is the body of the bundle PUT, where getName supplies the new bundle name and getVersion
 * supplies the versions in order.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "versions")
@XmlType(name = "ProjectVersionBundleBean")
public class ProjectVersionBundleBean {
    @XmlAttribute(name = "name")
    private String name;
    @XmlElement(name = "version")
    private List<ProjectVersionBean> version;

    public ProjectVersionBundleBean() {
    }

    public ProjectVersionBundleBean(Entity bundle) {
        this.name = evalName(bundle);
        this.version = ListSequence.fromListWithValues(new ArrayList<ProjectVersionBean>(), evalVersion(bundle));
    }

    public String getName() {
        return name;
    }

    public List<ProjectVersionBean> getVersion() {
        return version;
    }

    private String evalName(Entity bundle) {
        return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    }

    /**
     * The children are queried as Field, sorted ascending by ordinal, and each is cast to
     * ProjectVersion. The order therefore follows the ordinals assigned at creation, such as 0, 1,
     * 2 from the bundle PUT.
     */
    private List<ProjectVersionBean> evalVersion(Entity bundle) {
        return ListSequence.fromListWithValues(new ArrayList<ProjectVersionBean>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new SortByProperty(null, "ordinal", true)))).select(new ISelector<Entity, ProjectVersionBean>() {

            public ProjectVersionBean select(Entity it) {
                return new ProjectVersionBean(DnqUtils.cast(it, "ProjectVersion"));
            }

        }));
    }
}
