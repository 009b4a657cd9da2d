package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A change (a commit, or a build's change) as the integrations pass it around: read from an
 * integrated server, or from a stored VcsChange entity (one per issue the change mentions).
 * Subclasses fill id, version, date, files and comment from the server's data.
 */
public class CommonChangeDTO {
  /** The issue the change is stored for; null while it is not yet known. */
  public Entity issue;
  /** The processors that brought the change. */
  public Iterable<Entity> processors;
  /** The tracker's user who made the change, or null (then noUserReason says why). */
  public Entity user;
  public Entity noUserReason;
  /** The author as the server names it. */
  public String userName;
  /** The short revision id shown to users. */
  public String id;
  /** The full revision id on the server. */
  public String version;
  /** When the change was made (ms). */
  public Long date;
  /** The number of changed files; -1 when the server does not tell. */
  public int files;
  public String comment;

  public CommonChangeDTO(Entity issue, Entity processor, Entity user, Entity noUserReason, String userName) {
    this.issue = issue;
    this.processors = processor == null ? Collections.<Entity>emptyList() : Collections.singletonList(processor);
    this.user = user;
    this.noUserReason = noUserReason;
    this.userName = userName;
  }

  /**
   * Reads a stored VcsChange.
   */
  public CommonChangeDTO(Entity change) {
    this.issue = AssociationSemantics.getToOne(change, "issue");
    List<Entity> ps = new ArrayList<Entity>();
    for (Entity p : AssociationSemantics.getToMany(change, "processors")) {
      ps.add(p);
    }
    this.processors = ps;
    this.user = AssociationSemantics.getToOne(change, "user");
    this.noUserReason = AssociationSemantics.getToOne(change, "noUserReason");
    this.userName = (String) PrimitiveAssociationSemantics.get(change, "userName", String.class, null);
    this.id = (String) PrimitiveAssociationSemantics.get(change, "changeId", String.class, null);
    this.version = (String) PrimitiveAssociationSemantics.get(change, "version", String.class, null);
    this.date = (Long) PrimitiveAssociationSemantics.get(change, "date", Long.class, null);
    Integer storedFiles = (Integer) PrimitiveAssociationSemantics.get(change, "files", Integer.class, null);
    this.files = storedFiles == null ? -1 : storedFiles;
    this.comment = (String) PrimitiveAssociationSemantics.get(change, "text", String.class, null);
  }

  public Entity getProcessor() {
    return QueryOperations.getFirst(processors);
  }

  /**
   * Writes the change's data to a VcsChange entity (the issue link is set by the caller).
   */
  public void saveTo(Entity change) {
    PrimitiveAssociationSemantics.set(change, "changeId", id, String.class);
    PrimitiveAssociationSemantics.set(change, "version", version, String.class);
    PrimitiveAssociationSemantics.set(change, "date", date, Long.class);
    PrimitiveAssociationSemantics.set(change, "files", files, Integer.class);
    PrimitiveAssociationSemantics.set(change, "text", comment, String.class);
    PrimitiveAssociationSemantics.set(change, "userName", userName, String.class);
    DirectedAssociationSemantics.setToOne(change, "user", user);
    DirectedAssociationSemantics.setToOne(change, "noUserReason", noUserReason);
    for (Entity processor : processors) {
      DirectedAssociationSemantics.createToMany(change, "processors", processor);
    }
  }
}
