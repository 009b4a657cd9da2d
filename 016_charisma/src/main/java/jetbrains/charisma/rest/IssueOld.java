/*
 * Builds an XML-ready snapshot of an issue entity: the Entity constructor reads every value once
 * through the private eval methods and stores it in a field, so the getters never touch the entity
 * again. Scalar values become attributes of the issue element. Custom fields, attachments and
 * links become child elements. Predefined fields such as priority, state or assignee are resolved
 * by looking up a named SuppliedField bean in ServiceLocator and asking it for the issue's project
 * field, so their values depend on how the issue's project is configured. The no-argument
 * constructor leaves every field at its default, as JAXB requires.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.plugins.SuppliedFieldManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The root name issue is also used by IssueRef; the distinct XmlType names keep the two types
 * apart within one JAXB context.
 */
@XmlRootElement(
   name = "issue"
)
@XmlType(
   name = "IssueOld"
)
public class IssueOld {
  @XmlAttribute(
     name = "priority"
  )
  private String priority;
  @XmlAttribute(
     name = "type"
  )
  private String type;
  @XmlAttribute(
     name = "state"
  )
  private String state;
  @XmlAttribute(
     name = "subsystem"
  )
  private String subsystem;
  @XmlAttribute(
     name = "affectsVersion"
  )
  private String affectsVersion;
  @XmlAttribute(
     name = "id"
  )
  private String id;
  @XmlAttribute(
     name = "fixedVersion"
  )
  private String fixedVersion;
  @XmlAttribute(
     name = "projectShortName"
  )
  private String projectShortName;
  @XmlAttribute(
     name = "assigneeName"
  )
  private String assigneeName;
  @XmlAttribute(
     name = "reporterName"
  )
  private String reporterName;
  @XmlAttribute(
     name = "updaterName"
  )
  private String updaterName;
  @XmlAttribute(
     name = "fixedInBuild"
  )
  private String fixedInBuild;
  /**
   * Primitive, so this attribute is always written, even as 0.
   */
  @XmlAttribute(
     name = "commentsCount"
  )
  private long commentsCount;
  @XmlAttribute(
     name = "numberInProject"
  )
  private long numberInProject;
  @XmlAttribute(
     name = "summary"
  )
  private String summary;
  @XmlAttribute(
     name = "description"
  )
  private String description;
  /**
   * Boxed Long, so when the entity has no value the field stays null and JAXB leaves the attribute
   * out.
   */
  @XmlAttribute(
     name = "created"
  )
  private Long created;
  @XmlAttribute(
     name = "updated"
  )
  private Long updated;
  @XmlAttribute(
     name = "historyUpdated"
  )
  private Long historyUpdated;
  @XmlAttribute(
     name = "resolved"
  )
  private Long resolved;
  @XmlAttribute(
     name = "jiraId"
  )
  private String jiraId;
  /**
   * Primitive int filled by unboxing the Integer read in evalVotes, so an issue without a stored
   * votes value fails during construction.
   */
  @XmlAttribute(
     name = "votes"
  )
  private int votes;
  @XmlAttribute(
     name = "permittedGroup"
  )
  private String permittedGroup;
  /**
   * No wrapper element, so each non-predefined custom field appears as a repeated field child
   * directly under issue.
   */
  @XmlElement(
     name = "field"
  )
  private List<CustomFieldValue> field;
  /**
   * Attachments are nested under a single attachments wrapper, one fileUrl element per permitted
   * attachment.
   */
  @XmlElementWrapper(
     name = "attachments"
  )
  @XmlElement(
     name = "fileUrl"
  )
  private List<IssueAttachment> fileUrl;
  @XmlElementWrapper(
     name = "links"
  )
  @XmlElement(
     name = "issueLink"
  )
  private List<IssueLink> issueLink;

  public IssueOld() {
  }

  /**
   * Each eval call reads the entity on its own, so the order of the assignments does not matter.
   * All reads must happen while the entity is accessible, because nothing is fetched lazily later.
   */
  public IssueOld(Entity issue) {
    this.priority = this.evalPriority(issue);
    this.type = this.evalType(issue);
    this.state = this.evalState(issue);
    this.subsystem = this.evalSubsystem(issue);
    this.affectsVersion = this.evalAffectsVersion(issue);
    this.id = this.evalId(issue);
    this.fixedVersion = this.evalFixedVersion(issue);
    this.projectShortName = this.evalProjectShortName(issue);
    this.assigneeName = this.evalAssigneeName(issue);
    this.reporterName = this.evalReporterName(issue);
    this.updaterName = this.evalUpdaterName(issue);
    this.fixedInBuild = this.evalFixedInBuild(issue);
    this.commentsCount = this.evalCommentsCount(issue);
    this.numberInProject = this.evalNumberInProject(issue);
    this.summary = this.evalSummary(issue);
    this.description = this.evalDescription(issue);
    this.created = this.evalCreated(issue);
    this.updated = this.evalUpdated(issue);
    this.historyUpdated = this.evalHistoryUpdated(issue);
    this.resolved = this.evalResolved(issue);
    this.jiraId = this.evalJiraId(issue);
    this.votes = this.evalVotes(issue);
    this.permittedGroup = this.evalPermittedGroup(issue);
    // Each eval result is added to a fresh ArrayList held only by this object.
    this.field = ListSequence.fromListWithValues(new ArrayList<CustomFieldValue>(), this.evalField(issue));
    this.fileUrl = ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), this.evalFileUrl(issue));
    this.issueLink = ListSequence.fromListWithValues(new ArrayList<IssueLink>(), this.evalIssueLink(issue));
  }

  public String getPriority() {
    return this.priority;
  }

  public String getType() {
    return this.type;
  }

  public String getState() {
    return this.state;
  }

  public String getSubsystem() {
    return this.subsystem;
  }

  public String getAffectsVersion() {
    return this.affectsVersion;
  }

  public String getId() {
    return this.id;
  }

  public String getFixedVersion() {
    return this.fixedVersion;
  }

  public String getProjectShortName() {
    return this.projectShortName;
  }

  public String getAssigneeName() {
    return this.assigneeName;
  }

  public String getReporterName() {
    return this.reporterName;
  }

  public String getUpdaterName() {
    return this.updaterName;
  }

  public String getFixedInBuild() {
    return this.fixedInBuild;
  }

  public long getCommentsCount() {
    return this.commentsCount;
  }

  public long getNumberInProject() {
    return this.numberInProject;
  }

  public String getSummary() {
    return this.summary;
  }

  public String getDescription() {
    return this.description;
  }

  public Long getCreated() {
    return this.created;
  }

  public Long getUpdated() {
    return this.updated;
  }

  public Long getHistoryUpdated() {
    return this.historyUpdated;
  }

  public Long getResolved() {
    return this.resolved;
  }

  public String getJiraId() {
    return this.jiraId;
  }

  public int getVotes() {
    return this.votes;
  }

  public String getPermittedGroup() {
    return this.permittedGroup;
  }

  public List<CustomFieldValue> getField() {
    return this.field;
  }

  public List<IssueAttachment> getFileUrl() {
    return this.fileUrl;
  }

  public List<IssueLink> getIssueLink() {
    return this.issueLink;
  }

  /**
   * Returns null when the project has no priority field. When the field has no bundle, it returns
   * the field's presentation text. Otherwise it returns the bundle ordinal of the issue's first
   * priority value as a decimal string, so a value at ordinal 2 is sent as "2" rather than its
   * name.
   */
  private String evalPriority(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issuePriority")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    // The bundle decides which of the two outputs is used.
    Entity bundle = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
    if (EntityOperations.equals(bundle, null)) {
      return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
    }
    // Only the first of the issue's values for the prototype is used; the ordinal is looked up in
    // the project field's own bundle.
    return Integer.toString(((BundleImpl)DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getValueOrdinal(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).first(), bundle));
  }

  /**
   * Null when the project has no type field; otherwise the presentation text the project field
   * produces for this issue.
   */
  private String evalType(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issueType")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    return ((EntityOperations.equals(field, null) ? null : ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field)));
  }

  /**
   * Same rule as evalType, written with an early return.
   */
  private String evalState(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issueState")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  private String evalSubsystem(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issueSubsystem")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    return ((EntityOperations.equals(field, null) ? null : ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field)));
  }

  /**
   * Two checks lead to null: the project has no affected-versions field, or the issue holds no
   * values for that field's prototype. Only an issue with at least one value gets presentation
   * text.
   */
  private String evalAffectsVersion(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issueAffectedVersions")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    // The emptiness check goes through the prototype's values for this issue, not through the
    // presentation, so an unset field yields no attribute at all.
    if (Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).isEmpty()) {
      return null;
    }
    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  private String evalId(final Entity issue) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  /**
   * Same two-step rule as evalAffectsVersion, applied to the fix-versions field.
   */
  private String evalFixedVersion(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issueFixVersions")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    if (Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).isEmpty()) {
      return null;
    }
    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  /**
   * Reads shortName from the issue's project, with null as the default.
   */
  private String evalProjectShortName(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null);
  }

  /**
   * Same two-step rule as evalAffectsVersion, applied to the assignee field. Both an unassigned
   * issue and a project without the field give null.
   */
  private String evalAssigneeName(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    if (Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).isEmpty()) {
      return null;
    }
    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  /**
   * Falls back to the literal "<no user>" through the default argument, not to null.
   */
  private String evalReporterName(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>");
  }

  /**
   * Same fallback as evalReporterName, applied to the updatedBy link.
   */
  private String evalUpdaterName(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", String.class, "<no user>");
  }

  /**
   * Unlike the other version fields, both early exits return the text "Next build" instead of
   * null. A project without the field and an issue with no value therefore look the same in the
   * output.
   */
  private String evalFixedInBuild(final Entity issue) {
    Entity field = ((SuppliedField)ServiceLocator.getBean("issueFixBuild")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return "Next build";
    }
    if (Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).isEmpty()) {
      return "Next build";
    }
    return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  private long evalCommentsCount(final Entity issue) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(issue);
  }

  /**
   * Unboxes the Long read with a null default into the primitive field, so numberInProject must be
   * set on the entity.
   */
  private long evalNumberInProject(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null);
  }

  private String evalSummary(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
  }

  /**
   * The description is stored as a blob and read back as a string.
   */
  private String evalDescription(final Entity issue) {
    return PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
  }

  private Long evalCreated(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "created", null);
  }

  private Long evalUpdated(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "updated", null);
  }

  /**
   * Reads the same updated property as evalUpdated, so historyUpdated and updated always carry the
   * same value.
   */
  private Long evalHistoryUpdated(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "updated", null);
  }

  private Long evalResolved(final Entity issue) {
    return (Long)PrimitiveAssociationSemantics.get(issue, "resolved", null);
  }

  private String evalJiraId(final Entity issue) {
    return (String)PrimitiveAssociationSemantics.get(issue, "jiraId", String.class, null);
  }

  private int evalVotes(final Entity issue) {
    return (Integer)PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null);
  }

  /**
   * Null when the issue has no permittedGroup links. Otherwise it gives the name of the group
   * chosen by getPermittedGroup, falling back to the localized all-users group name when that name
   * is absent.
   */
  private String evalPermittedGroup(final Entity issue) {
    return (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "permittedGroup"))) ? (String)PrimitiveAssociationSemantics.get(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getPermittedGroup(issue), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) : null);
  }

  /**
   * Returns the issue's accessible custom fields except the predefined ones that IssueOld already
   * emits as attributes, each paired with the issue in a CustomFieldValue.
   */
  private List<CustomFieldValue> evalField(final Entity issue) {
    // The set holds the prototypes of the eight predefined fields: type, priority, state,
    // subsystem, affected versions, fix versions, fix build and assignee.
    final Set<Entity> oldPredefinedPrototype = SetSequence.fromSet(new HashSet<Entity>());
    ((SuppliedFieldManager)ServiceLocator.getBean("suppliedFieldManager")).getSuppliedField();
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issueType")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issuePriority")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issueState")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issueSubsystem")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issueAffectedVersions")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issueFixVersions")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issueFixBuild")).getPrototype());
    SetSequence.fromSet(oldPredefinedPrototype).addElement(((SuppliedField)ServiceLocator.getBean("issueAssignee")).getPrototype());
    return ListSequence.fromListWithValues(new ArrayList<CustomFieldValue>(), Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Matching is done by prototype, not by project field, so a predefined field is excluded
        // in every project.
        return !(QueryOperations.contains(oldPredefinedPrototype, AssociationSemantics.getToOne(it, "prototype")));
      }
    }).select(new ISelector<Entity, CustomFieldValue>() {
      public CustomFieldValue select(Entity it) {
        return new CustomFieldValue(issue, it);
      }
    }));
  }

  /**
   * Attachments first pass through applyPermissions, and only the entities it returns are wrapped,
   * in the order it yields them.
   */
  private List<IssueAttachment> evalFileUrl(final Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, IssueAttachment>() {
      public IssueAttachment select(Entity it) {
        return new IssueAttachment(it);
      }
    }));
  }

  /**
   * Only links that getAccessibleNonDraftLinks returns are included, each wrapped as an IssueLink
   * in sequence order.
   */
  private List<IssueLink> evalIssueLink(final Entity issue) {
    return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).select(new ISelector<LinkImpl, IssueLink>() {
      public IssueLink select(LinkImpl it) {
        return new IssueLink(it);
      }
    }));
  }
}
