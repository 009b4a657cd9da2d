/*
 * Puts an underline, a suggestion reply and the parsed commands for one command text under one
 * root element. The constructor stores the three objects as given, and each maps to its own child
 * element. A null part is omitted from the XML, because none of the elements is nillable.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The underline, the suggestions and the parsed commands for one command text, in one reply.
 */
@XmlRootElement(
  name = "underlineAndSuggestAndCommands"
)
@XmlType(
  name = "JaxbUnderlineAndSuggestAndCommands"
)
public class JaxbUnderlineAndSuggestAndCommands {

  @XmlElement(
    name = "underline"
  )
  private JaxbUnderline underline;

  @XmlElement(
    name = "suggest"
  )
  private JaxbSuggest suggest;

  @XmlElement(
    name = "commands"
  )
  private JaxbCommands commands;

  /**
   * Needed by JAXB to create instances when reading XML.
   */
  public JaxbUnderlineAndSuggestAndCommands() {
  }

  /**
   * The caller builds each part, so all three replies must refer to the same command text.
   */
  public JaxbUnderlineAndSuggestAndCommands(JaxbUnderline underline, JaxbSuggest suggest, JaxbCommands commands) {
    this.underline = underline;
    this.suggest = suggest;
    this.commands = commands;
  }

  public JaxbUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }

  public JaxbCommands getCommands() {
    return commands;
  }
}
