/*
 * JAXB bean for a whole state bundle: the name as an attribute and one nested state element per
 * state. When built from an entity, it converts each state into a StateBean in the order
 * StatesBundleImpl.getSorted returns them. Its no-argument constructor lets it be unmarshalled as
 * the request body for creating a bundle with all its states.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleBean")
public class StateBundleBean {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElement(name = "state")
  private List<StateBean> state;

  public StateBundleBean() {
  }

  public StateBundleBean(Entity bundle) {
    this.name = evalName(bundle);
    this.state = ListSequence.fromListWithValues(new ArrayList<StateBean>(), evalState(bundle));
  }

  public String getName() {
    return name;
  }

  public List<StateBean> getState() {
    return state;
  }

  private String evalName(Entity bundle) {
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  /**
   * Ordering comes entirely from getSorted; this method only maps each returned entity to a
   * StateBean.
   */
  private List<StateBean> evalState(Entity bundle) {
    return ListSequence.fromListWithValues(new ArrayList<StateBean>(), Sequence.fromIterable(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getSorted(bundle)).select(new ISelector<Entity, StateBean>() {
      public StateBean select(Entity it) {
        return new StateBean(it);
      }
    }));
  }
}
