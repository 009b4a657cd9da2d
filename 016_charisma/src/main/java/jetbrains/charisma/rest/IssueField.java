/*
 * Base element for every entry in Issue's field list, carrying only the field name as an
 * attribute. The @XmlSeeAlso list registers the concrete subclasses, so JAXB can marshal a
 * List<IssueField> that actually holds SingleField, LinkField, CustomFieldValue and the other
 * listed types.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "field")
@XmlType(name = "IssueField")
@XmlSeeAlso({
  SingleField.class,
  LinkField.class,
  MultiField.class,
  CustomFieldValue.class,
  AttachmentField.class,
  MultiUserField.class,
  SprintField.class
})
public class IssueField  {

  @XmlAttribute(name = "name")
  private String name;

  public IssueField() {
  }

  public IssueField(final String name) {
    this.name = evalName(name);
  }

  public String getName() {
    return name;
  }

  // Returns the name unchanged, so a null name stays null and the attribute is left out.
  private String evalName(final String name) {
    return name;
  }
}
