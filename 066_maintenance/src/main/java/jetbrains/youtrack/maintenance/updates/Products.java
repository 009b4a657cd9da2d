/*
 * Root of the update feed response: UpdateRest.doGet reads the body into this type, and getProduct
 * scans its list in order.
 */
package jetbrains.youtrack.maintenance.updates;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "products")
@XmlType(name = "Products")
public class Products {

  /**
   * Begins empty, so a response with no product entries leaves getProduct returning null.
   */
  @XmlElement(name = "product")
  private List<Product> product = ListSequence.fromListWithValues(new ArrayList<Product>(), evalProduct());

  public List<Product> getProduct() {
    return product;
  }

  private List<Product> evalProduct() {
    return ListSequence.fromList(new ArrayList<Product>());
  }
}
