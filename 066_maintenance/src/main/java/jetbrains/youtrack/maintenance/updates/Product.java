/*
 * Describes one product of the update feed: a name attribute, a list of code elements and a list
 * of channel elements.
 */
package jetbrains.youtrack.maintenance.updates;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;

@XmlRootElement(name = "product")
@XmlType(name = "Product")
public class Product {

  /**
   * Field initializers run on every construction, including the implicit one used for
   * unmarshalling, so the central manager bean must be resolvable then.
   */
  @XmlAttribute(name = "name")
  private String name = evalName();

  /**
   * Starts with one code; UpdateRest.getProduct selects a product when any entry here equals the
   * requested code, ignoring case.
   */
  @XmlElement(name = "code")
  private List<String> code = ListSequence.fromListWithValues(new ArrayList<String>(), evalCode());

  @XmlElement(name = "channel")
  private List<Channel> channel = ListSequence.fromListWithValues(new ArrayList<Channel>(), evalChannel());

  public String getName() {
    return name;
  }

  public List<String> getCode() {
    return code;
  }

  public List<Channel> getChannel() {
    return channel;
  }

  private String evalName() {
    return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
  }

  private List<String> evalCode() {
    return ListSequence.fromListAndArray(new ArrayList<String>(), "JT");
  }

  private List<Channel> evalChannel() {
    return ListSequence.fromList(new ArrayList<Channel>());
  }
}
