/*
 * Builds project entities through copy-on-write configuration. Each with* call asks the subclass
 * for a fresh copy via createCopy, sets one field on that copy and returns it, so the receiver
 * stays unchanged and can serve as a template. buildProject then creates the project from the
 * name, short name and creator, and fills in the optional parts.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.SingleSmtpAdressWrapper;
import jetbrains.charisma.persistence.customfields.AutoAttachHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public abstract class ProjectBuilder {

  private String myName;
  private String myShortName;
  private Entity myLeader;
  private Entity myCreatedBy;
  private String myDescription;
  private SingleSmtpAdressWrapper myFromEmailWrapper;
  private Long myStartingNumber;

  /**
   * Returns a new builder; the receiver keeps its old name, so callers must use the returned
   * value.
   */
  public ProjectBuilder withName(String name) {
    ProjectBuilder c = createCopy();
    c.setName(name);
    return c;
  }

  public ProjectBuilder withShortName(String shortName) {
    ProjectBuilder c = createCopy();
    c.setShortName(shortName);
    return c;
  }

  public ProjectBuilder withLeader(Entity leader) {
    ProjectBuilder c = createCopy();
    c.setLeader(leader);
    return c;
  }

  public ProjectBuilder withCreatedBy(Entity createdBy) {
    ProjectBuilder c = createCopy();
    c.setCreatedBy(createdBy);
    return c;
  }

  public ProjectBuilder withDescription(String descrption) {
    ProjectBuilder c = createCopy();
    c.setDescription(descrption);
    return c;
  }

  public ProjectBuilder withFromEmailWrapper(SingleSmtpAdressWrapper fromEmailWrapper) {
    ProjectBuilder c = createCopy();
    c.setFromEmailWrapper(fromEmailWrapper);
    return c;
  }

  public ProjectBuilder withStartingNumber(Long startingNumber) {
    ProjectBuilder c = createCopy();
    c.setStartingNumber(startingNumber);
    return c;
  }

  /**
   * Must return a new builder carrying this one's values, normally by calling copyFrom; otherwise
   * every earlier with* setting is lost on the next call.
   */
  protected abstract ProjectBuilder createCopy();

  /**
   * Copies all seven fields by reference; the leader, creator entities and address wrapper are
   * shared, not duplicated. A new field must be added here, or each with* call would drop it.
   */
  protected void copyFrom(ProjectBuilder from) {
    setName(from.getName());
    setShortName(from.getShortName());
    setCreatedBy(from.getCreatedBy());
    setLeader(from.getLeader());
    setDescription(from.getDescription());
    setFromEmailWrapper(from.getFromEmailWrapper());
    setStartingNumber(from.getStartingNumber());
  }

  /**
   * Creates the project first and then sets the optional properties on the new entity, so
   * ProjectImpl.constructor only ever sees the name, short name and creator.
   */
  public Entity buildProject() {
    Entity project = ProjectImpl.constructor(getName(), getShortName(), getCreatedBy());
    if (getDescription() != null) {
      // The description is written only when one was given, which leaves the property unset rather
      // than storing null.
      PrimitiveAssociationSemantics.set(project, "description", getDescription(), String.class);
    }
    // Unlike the other optional fields, the leader link is always written, even when no leader was
    // set.
    DirectedAssociationSemantics.setToOne(project, "leader", getLeader());
    // For example, withStartingNumber(100L) leads to setNextIssueNumber(100, project); when null,
    // the project keeps the number ProjectImpl gives it.
    if (getStartingNumber() != null) {
      ProjectImpl pcInstance = (ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project");
      pcInstance.setNextIssueNumber(getStartingNumber(), project);
    }
    if (getFromEmailWrapper() != null) {
      // Address and personal name come from the same wrapper and are set together, so neither is
      // stored without the other.
      PrimitiveAssociationSemantics.set(project, "fromEmail", getFromEmailWrapper().getAddress(), String.class);
      PrimitiveAssociationSemantics.set(project, "fromPersonal", getFromEmailWrapper().getPersonal(), String.class);
    }
    // The new project gets the auto-attached fields (only the assignee in an import's thread).
    ((AutoAttachHandler) ServiceLocator.getBean("autoAttachHandler")).attach(project);
    return project;
  }


  public String getName() {
    return myName;
  }

  /**
   * The setters are private, so outside code can change values only through the with* methods on
   * copies.
   */
  private void setName(String value) {
    myName = value;
  }

  public String getShortName() {
    return myShortName;
  }

  private void setShortName(String value) {
    myShortName = value;
  }

  public Entity getLeader() {
    return myLeader;
  }

  private void setLeader(Entity value) {
    myLeader = value;
  }

  public Entity getCreatedBy() {
    return myCreatedBy;
  }

  private void setCreatedBy(Entity value) {
    myCreatedBy = value;
  }

  public String getDescription() {
    return myDescription;
  }

  private void setDescription(String value) {
    myDescription = value;
  }

  public SingleSmtpAdressWrapper getFromEmailWrapper() {
    return myFromEmailWrapper;
  }

  private void setFromEmailWrapper(SingleSmtpAdressWrapper value) {
    myFromEmailWrapper = value;
  }

  public Long getStartingNumber() {
    return myStartingNumber;
  }

  private void setStartingNumber(Long value) {
    myStartingNumber = value;
  }
}
