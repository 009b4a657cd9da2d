/*
 * JAXB maps this to a "commands" root element with one "command" child per parsed command. The
 * constructor that takes the commands copies each command's HTML text and its error and delete
 * flags into a JaxbCommand at that moment. The reply therefore holds only plain values, not the
 * commands themselves. The no-argument constructors are there for JAXB and leave every field
 * unset.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.youtrack.api.commands.ICommand;

/**
 * The commands parsed from a command text: for each, its description (HTML), whether it is an
 * error and whether it deletes the issue.
 */
@XmlRootElement(
  name = "commands"
)
@XmlType(
  name = "JaxbCommands"
)
public class JaxbCommands {

  /**
   * Written as repeated "command" elements. It stays null after the no-argument constructor, and
   * then no element is written.
   */
  @XmlElement(
    name = "command"
  )
  private List<JaxbCommand> commands;

  public JaxbCommands() {
  }

  /**
   * Keeps the order of the iterable. An empty iterable gives an empty list, not null.
   */
  public JaxbCommands(Iterable<ICommand> commands) {
    this.commands = new ArrayList<JaxbCommand>();
    for (ICommand command : commands) {
      this.commands.add(new JaxbCommand(command));
    }
  }

  public List<JaxbCommand> getCommands() {
    return commands;
  }

  @XmlType(
    name = "JaxbCommand"
  )
  public static class JaxbCommand {
    @XmlElement(
      name = "description"
    )
    private String description;

    @XmlElement(
      name = "error"
    )
    private boolean error;

    @XmlElement(
      name = "delete"
    )
    private boolean delete;

    public JaxbCommand() {
    }

    /**
     * Copies the three values once, so later changes to the command do not reach the reply.
     */
    public JaxbCommand(ICommand command) {
      this.description = command.getHtmlText();
      this.error = command.isError();
      this.delete = command.isDelete();
    }

    public String getDescription() {
      return description;
    }

    public boolean isError() {
      return error;
    }

    public boolean isDelete() {
      return delete;
    }
  }
}
