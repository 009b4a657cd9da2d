/*
 * A mutable IssueStub that an import fills through its setters and that readers then read back
 * through the interface getters. Every field starts null except votes, which starts at 0, and no
 * setter checks or derives anything.
 */
package jetbrains.youtrack.admin;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * The issue stub an import fills value by value.
 */
public class IssueStubImpl implements IssueStub {
  private Long numberInProject;
  private String summary;
  private String description;
  private Long created;
  private Long updated;
  private Entity updater;
  private Long resolved;
  private Entity reporter;
  private Boolean markdown;
  private List<Entity> voters;
  /**
   * Kept apart from voters: setVotes and setVoters never touch each other, so a stub may report 5
   * votes while its voter list is null.
   */
  private int votes;
  private List<Entity> watchers;
  private Entity permittedGroup;
  private Map<Entity, Iterable<Object>> customFields;
  private List<IssueCommentStub> comments;

  /**
   * Leaves the stub empty; callers set only the values the input carried.
   */
  public IssueStubImpl() {
  }

  @Override
  public Long getNumberInProject() {
    return numberInProject;
  }

  public void setNumberInProject(Long numberInProject) {
    this.numberInProject = numberInProject;
  }

  @Override
  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  @Override
  public Long getUpdated() {
    return updated;
  }

  public void setUpdated(Long updated) {
    this.updated = updated;
  }

  @Override
  public Entity getUpdater() {
    return updater;
  }

  public void setUpdater(Entity updater) {
    this.updater = updater;
  }

  @Override
  public Long getResolved() {
    return resolved;
  }

  /**
   * Stores the resolution time that getResolved returns.
   */
  public void setResovled(Long resolved) {
    this.resolved = resolved;
  }

  @Override
  public Entity getReporter() {
    return reporter;
  }

  public void setReporter(Entity reporter) {
    this.reporter = reporter;
  }

  @Override
  public Boolean getMarkdown() {
    return markdown;
  }

  public void setMarkdown(Boolean markdown) {
    this.markdown = markdown;
  }

  @Override
  public List<Entity> getVoters() {
    // Returns the held list itself, not a copy, so a reader's changes to it show in the stub.
    return voters;
  }

  public void setVoters(List<Entity> voters) {
    // Keeps the caller's list as is, so later changes the caller makes are seen here too.
    this.voters = voters;
  }

  @Override
  public int getVotes() {
    return votes;
  }

  public void setVotes(int votes) {
    this.votes = votes;
  }

  @Override
  public List<Entity> getWatchers() {
    return watchers;
  }

  public void setWatchers(List<Entity> watchers) {
    this.watchers = watchers;
  }

  @Override
  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  public void setPermittedGroup(Entity permittedGroup) {
    this.permittedGroup = permittedGroup;
  }

  @Override
  public Map<Entity, Iterable<Object>> getCustomFields() {
    return customFields;
  }

  /**
   * Held by reference and keyed by project field entity; it stays null until this is called.
   */
  public void setCustomFields(Map<Entity, Iterable<Object>> customFields) {
    this.customFields = customFields;
  }

  @Override
  public List<IssueCommentStub> getComments() {
    return comments;
  }

  public void setComments(List<IssueCommentStub> comments) {
    // Stored as given, like the other lists; a null here stays null for readers.
    this.comments = comments;
  }
}
