/*
 * Turns a builds bundle entity into a JAXB buildBundle element with the bundle's name and one
 * nested build element per build. The constructor asks the bundle's persistent class for its
 * elements, orders them, and wraps each one in a BuildBean.
 */
package jetbrains.charisma.customfields.complex.build;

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

@XmlType(
    name = "BuildBundleBean"
)
@XmlRootElement(
    name = "buildBundle"
)
public class BuildBundleBean {
  @XmlAttribute(
      name = "name"
  )
  private String name;
  @XmlElement(
      name = "build"
  )
  private List<BuildBean> build;

  public BuildBundleBean() {
  }

  public BuildBundleBean(final Entity bundle) {
    this.name = this.evalName(bundle);
    // Copies the mapped sequence into a new ArrayList, so the getter returns a plain list filled
    // once at construction.
    this.build = ListSequence.fromListWithValues(new ArrayList<BuildBean>(), this.evalBuild(bundle));
  }

  public String getName() {
    return this.name;
  }

  public List<BuildBean> getBuild() {
    return this.build;
  }

  private String evalName(final Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<BuildBean> evalBuild(final Entity bundle) {
    // Treats the entity as a BuildsBundle through its persistent class instance to get the
    // bundle's elements. It then queries them as Build entities sorted on the "ordinal" property,
    // so the XML order follows ordinal order and not storage order.
    return ListSequence.fromListWithValues(new ArrayList<BuildBean>(), Sequence.<Entity>fromIterable(QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getElements(bundle), "Build", new SortByProperty(null, "ordinal", true))).<BuildBean>select(new ISelector<Entity, BuildBean>() {
      @Override
      public BuildBean select(Entity it) {
        // Each Build entity becomes a full BuildBean, with its description, date, color and name.
        return new BuildBean(it);
      }
    }));
  }
}
