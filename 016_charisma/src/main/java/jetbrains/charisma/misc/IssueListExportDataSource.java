/*
 * Exports a capped list of issues as rows for a DataExportWriter: one header row, then one row per
 * issue with fixed columns, one column per selected custom field prototype, then description and
 * votes. All setup happens in the constructor, inside the current transaction. It truncates the
 * issues to the application's maxExportItems and collects the projects those issues belong to. It
 * keeps only the prototypes, sorted by ordinal, that have an instance in one of those projects the
 * current user may read, and records which tags the user may see. Rows are driven by
 * hasNextDataRow and writeDataRow through the shared cursor counter, while header and rows walk
 * prototypes in the same order so columns line up.
 */
package jetbrains.charisma.misc;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DatabaseUtils;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.reports.DataExportWriter;
import jetbrains.youtrack.api.reports.ExportDataSource;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueListExportDataSource implements ExportDataSource {
  protected static Log log = LogFactory.getLog(IssueListExportDataSource.class);
  private Iterable<Entity> issues;
  /**
   * Index of the next issue to write; writeDataRow advances it before writing any column, so an
   * issue that fails is skipped rather than retried.
   */
  private int counter = 0;
  /**
   * Ids of tags the current user may see, as filtered by IssueTagImpl.applyPermissions; formatTags
   * leaves out every other tag.
   */
  private EntityIdSet visibleTags;
  /**
   * Custom field prototypes that become columns, in ascending ordinal order; the list is not
   * changed after the constructor.
   */
  private List<Entity> prototypes;
  /**
   * Two-level memo, project to (prototype to that project's field), filled lazily by get across
   * rows.
   */
  private Map<Entity, Map<Entity, Entity>> customFieldsCache;

  public IssueListExportDataSource(Iterable<Entity> issues) {
    // Only the first maxExportItems issues are kept, and every later use of issues (size, skip,
    // project scan) sees this truncated sequence.
    this.issues = QueryOperations.take(issues, (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), ("maxExportItems"), Integer.class, null));

    PersistentStoreTransaction txn = (PersistentStoreTransaction) DnqUtils.getCurrentPersistentSession();
    final PersistentEntityStoreImpl store = txn.getStore();
    final TransientStoreSession transientSession = DnqUtils.getCurrentTransientSession();
    YouTrackQueryEngine engine = (YouTrackQueryEngine) (QueryEngine) ServiceLocator.getBean("queryEngine");
    // Maps an issue id straight to its project id from the engine's cached issue index, so the
    // project scan below does not load each issue's project link.
    final YouTrackQueryEngine.SingleValueGetter issue2project = (YouTrackQueryEngine.SingleValueGetter) engine.getAllIssues().getOrCreateCachedInstance(txn);
    // find out projects which custom fields will be exported
    final Set<Entity> mentionedProjects = new HashSet<Entity>();
    // Issues without a project id are ignored; each found project is wrapped as an entity of the
    // current transient session before being added to the set.
    Sequence.fromIterable(this.issues).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        final EntityId projectId = issue2project.getValue((it.getId()));
        if (projectId != null) {
          mentionedProjects.add(transientSession.newEntity(store.getEntity(projectId)));
        }
      }
    });
    prototypes = ListSequence.fromList(new ArrayList<Entity>());
    Entity me = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // Caches, per read permission name, the projects where the current user holds that permission,
    // so Security is queried once per distinct permission instead of once per prototype.
    Map<String, Set<Entity>> accessToProject = new HashMap<String, Set<Entity>>();
    for (Entity prototype : Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true)))) {
      // Ids of the projects in which this prototype has an instance, used for the membership test
      // below.
      EntityIdSet instanceProjects = DatabaseUtils.toIdSet(QueryOperations.<Entity>selectDistinct(AssociationSemantics.getToMany(prototype, "instances"), "project"));
      String readPermissionName = (String) PrimitiveAssociationSemantics.get(prototype, "readPermissionName", String.class, null);
      Set<Entity> accessibleProjects = accessToProject.get(readPermissionName);
      if (accessibleProjects == null) {
        // Enum.valueOf throws if the stored name matches no Permission constant, which would abort
        // the whole constructor.
        Collection<Entity> collection = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(me, Enum.valueOf(Permission.class, readPermissionName), false);
        // A Set result is reused as is; any other collection is copied into a HashSet so the
        // contains checks in the inner loop stay cheap.
        if (collection instanceof Set) {
          accessibleProjects = (Set<Entity>) collection;
        } else {
          accessibleProjects = new HashSet<Entity>(collection);
        }
        accessToProject.put(readPermissionName, accessibleProjects);
      }
      // The prototype is added once as soon as one mentioned project both has an instance of it
      // and is readable; the break keeps it from being added again. Example: issues in projects A
      // and B, prototype instanced only in B, user can read B, so the prototype is included; if
      // the user could read only A it would be left out.
      for (Entity project : SetSequence.fromSet(mentionedProjects)) {
        if (instanceProjects.contains(project.getId()) && accessibleProjects.contains(project)) {
          ListSequence.fromList(prototypes).addElement(prototype);
          break;
        }
      }
    }
    visibleTags = DatabaseUtils.toIdSet(IssueTagImpl.applyPermissions(me, QueryOperations.queryGetAll("IssueTag")));
    customFieldsCache = MapSequence.fromMap(new HashMap<Entity, Map<Entity, Entity>>());
  }

  public String getFileName() {
    return "issues";
  }

  public boolean hasNextDataRow(DataExportWriter writer) {
    // Compares the cursor with the size of the truncated list; with 3 issues, rows are written for
    // counter 0, 1 and 2.
    return counter < QueryOperations.getSize(issues);
  }

  /**
   * Column order here must match writeDataRow exactly: id, project, tags, summary, reporter,
   * created, updated, resolved, one per prototype, description, votes.
   */
  public void writeHeader(DataExportWriter writer) {
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Issue_Id", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Project", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Tags", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Summary", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Created", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Updated", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.states.resolved", new Object[0]));
    for (Entity prototype : ListSequence.fromList(prototypes)) {
      // Each prototype column is headed by the prototype's name presentation.
      writer.writeString(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype));
    }
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Description", new Object[0]));
    writer.writeString(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Votes", new Object[0]));
  }

  public void writeDataRow(DataExportWriter writer) {
    // Takes the issue at position counter by skipping that many issues; the post-increment moves
    // the cursor even if a later column throws.
    Entity issue = QueryOperations.<Entity>getFirst(QueryOperations.skip(issues, counter++));
    // Any exception in the row is logged with the issue id and not rethrown, so the export goes on
    // with the next issue.
    try {
      writer.writeString(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      // A missing project or project name is written as IssueFolderImpl.getNullName().
      writer.writeString((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()));
      writer.writeString(formatTags(issue));
      writer.writeString((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
      writer.writeString(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(issue, "reporter")));
      // Timestamps are read as Long values and handed to writeDate.
      writer.writeDate((Long) PrimitiveAssociationSemantics.get(issue, "created", null));
      writer.writeDate((Long) PrimitiveAssociationSemantics.get(issue, "updated", null));
      writer.writeDate((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null));
      // One cell per prototype in header order; when the issue's project has no field for the
      // prototype an empty cell keeps the columns aligned.
      for (Entity prototype : ListSequence.fromList(prototypes)) {
        // cached lookup of the project's field for this prototype
        final Entity field = get(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype);
        if (EntityOperations.equals(field, null)) {
          // this field is not enabled for this issue's project
          writer.writeEmptyValue();
          continue;
        }
        writeCustomFieldValue(field, issue, writer);
      }
      // The description is stored as a blob and read back as a string.
      writer.writeString(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
      writer.writeInteger((Integer) PrimitiveAssociationSemantics.get((issue), ("votes"), Integer.class, null));
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Issue " + ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " can't be exported", e);
      }
    }
  }

  /**
   * Chooses the writer method from the prototype's value type: instant or dateTime as a date, int
   * as an integer, Period as an integer, empty or text, float as a float, and any other type as
   * the raw presentation string.
   */
  private void writeCustomFieldValue(Entity field, Entity issue, DataExportWriter writer) {
    if (EntityOperations.equals(field, null)) {
      // this field is not enabled for this issue's project
      writer.writeEmptyValue();
    } else {

      final String valueType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(field, "prototype")).getValueType();
      if ("instant".equals(valueType) || "dateTime".equals(valueType)) {
        // The cast helper gives null when the stored value is not a Long, so writeDate then
        // receives null.
        writer.writeDate(castAsLong(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field)), Long.class));
        return;
      }
      if ("int".equals(valueType)) {
        writer.writeInteger(castAsInteger(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field)), Integer.class));
        return;
      }
      if ("Period".equals(valueType)) {
        String value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getRawValuePresentation(issue, field);
        // Period uses the raw presentation: all digits, such as "15", is written as the integer
        // 15; "?" becomes an empty cell; any other text is written unchanged.
        if (StringUtils.isNumeric(value)) {
          writer.writeInteger(Integer.parseInt(value));
        } else if ("?".equals(value)) {
          writer.writeEmptyValue();
        } else {
          writer.writeString(value);
        }
        return;
      }
      if ("float".equals(valueType)) {
        writer.writeFloat(castAsFloat(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field), "CustomFieldPrototype")).getValue(issue, ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getPrototype(field)), Float.class));
        return;
      }
      // Any value type not matched above falls back to the field's raw value presentation as text.
      writer.writeString(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getRawValuePresentation(issue, field));

    }
  }

  /**
   * Joins the names of the issue's visible tags with commas and no spaces, in association order.
   * Example: tags x (visible), y (hidden), z (visible) give "x,z"; no visible tags give an empty
   * string.
   */
  private String formatTags(Entity i) {

    final StringBuilder s = new StringBuilder();
    boolean first = true;
    for (Entity t : Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(i, "tags"))) {
      if (visibleTags.contains(t.getId())) {
        // The first flag puts commas only between names, never before the first one.
        if (!first) {
          s.append(",");
        } else {
          first = false;
        }
        // A tag without a name contributes IssueFolderImpl.getNullName() instead.
        s.append((String) PrimitiveAssociationSemantics.get(t, "name", String.class, IssueFolderImpl.getNullName()));
      }
    }
    return s.toString();
  }

  // get field by prototype and project
  private Entity get(Entity project, Entity prototype) {

    // The inner map for a project is created the first time that project is seen.
    Map<Entity, Entity> m = MapSequence.fromMap(customFieldsCache).get(project);
    if (m == null) {
      m = MapSequence.fromMap(new HashMap<Entity, Entity>());
      MapSequence.fromMap(customFieldsCache).put(project, m);
    }
    Entity field = MapSequence.fromMap(m).get(prototype);
    // On a cache miss the prototype resolves its field in this project, and the result is stored
    // for later rows.
    if (EntityOperations.equals(field, null)) {
      field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
      MapSequence.fromMap(m).put(prototype, field);
    }
    return field;
  }

  /**
   * Returns o only when it is an instance of type, otherwise null; null input also gives null.
   */
  private static <T> T castAsLong(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  /**
   * Same instance check as castAsLong, used for int values.
   */
  private static <T> T castAsInteger(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  /**
   * Same instance check again, used for float values.
   */
  private static <T> T castAsFloat(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }


}
