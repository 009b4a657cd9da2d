/*
 * Holds an underline and a suggestion reply that were built elsewhere, under one root element. The
 * constructor stores both references as given. A null part is left out of the XML, since neither
 * element is nillable.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The underline and the suggestions for one text, in one reply.
 */
@XmlRootElement(
  name = "underlineAndSuggest"
)
@XmlType(
  name = "JaxbUnderlineAndSuggest"
)
public class JaxbUnderlineAndSuggest {

  @XmlElement(
    name = "underline"
  )
  private JaxbUnderline underline;

  @XmlElement(
    name = "suggest"
  )
  private JaxbSuggest suggest;

  /**
   * Needed by JAXB to create instances when reading XML.
   */
  public JaxbUnderlineAndSuggest() {
  }

  public JaxbUnderlineAndSuggest(JaxbUnderline underline, JaxbSuggest suggest) {
    this.underline = underline;
    this.suggest = suggest;
  }

  public JaxbUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }
}
