/*
 * Holds the persistent behaviour of project entities: creation with name, key and creator,
 * deletion, issue numbering, custom-field lookup, access checks and URL building. Instance methods
 * take the project entity as their last argument and read or write its fields through the
 * association helpers. The instance registered by run() is the one that the static constructor()
 * and the delegating calls fetch back by type name. Issue numbers come from the per-project
 * "nextNumberGenerator" sequence, which nextIssueNumber advances and the other numbering methods
 * only read or set. Creation and deletion are written to the "security" log.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;
import java.util.Comparator;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.PermissionAux;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class ProjectImpl extends IssueFolderImpl {

  private static String __ENTITY_TYPE__ = "Project";

  @Override
  public void run() {
    // Registers this object as the handler for "Project" entities, so that
    // DnqUtils.getPersistentClassInstance can return it to constructor(), getSortedFields and
    // isFolderAccessible.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String shortName, Entity createdBy, String _entityType_) {
    // The parent creates the bare entity of the given type, and init then fills in name, short
    // name and creator and logs the creation.
    Entity entity = super._constructor(_entityType_);
    init(name, shortName, createdBy, entity);
    return entity;
  }

  public IncomingLinkViolation createIncomingLinkViolation(String lnk) {
    final String link = lnk;
    // Only the "createdBy" and "leader" links get a custom message, naming the project by its name
    // and short name. Any other link gets the default violation built from the link name alone.
    if ("createdBy".equals(link)) {
      return new IncomingLinkViolation(link) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.creator_of_project_{project_name}_{project_short_name}", new Object[]{PrimitiveAssociationSemantics.get(entity, "name", String.class, null), PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null)});
            }
          });
        }
      };
    } else if ("leader".equals(link)) {
      return new IncomingLinkViolation(link) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.leader_of_project_{project_name}_{project_short_name}", new Object[]{PrimitiveAssociationSemantics.get(entity, "name", String.class, null), PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null)});
            }
          });
        }
      };
    } else {
      return new IncomingLinkViolation(link);
    }
  }


  public void destructor(final Entity entity) {
    // Detaches the project from every UserRole that lists it. A role left with no projects has its
    // "role" link cleared and is removed, so no role is left pointing at nothing. This runs before
    // super.destructor deletes the project itself.
    Sequence.fromIterable(QueryOperations.query(null, "UserRole", new LinkEqual("projects", entity))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(it, "projects", entity);
        if (Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).isEmpty()) {
          DirectedAssociationSemantics.setToOne(it, "role", null);
          EntityOperations.remove(it);
        }
      }
    });
    securityLog.info("project " + PrimitiveAssociationSemantics.get(entity, "name", String.class, getNullName()) + " deleted");
    super.destructor(entity);
  }

  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    // Reads the old values, so a name or key changed in the current transaction still shows as it
    // was before the change, in the form "name (KEY)".
    return (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "name", String.class, getNullName()) + " (" + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "shortName", String.class, null) + ")";
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Trims name and short name just before flush, so leading or trailing blanks entered anywhere
    // never reach storage.
    PrimitiveAssociationSemantics.set(entity, "name", trimName((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, getNullName())), String.class);
    PrimitiveAssociationSemantics.set(entity, "shortName", trimShortName((String) PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null)), String.class);
  }

  public long nextIssueNumber(Entity entity) {
    // Advances the project's sequence and returns the new value. If the first increment yields 0,
    // it increments once more, so a zero from that first call is never handed out as an issue
    // number.
    long result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    if (result == 0) {
      result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    }
    return result;
  }

  public long currentIssueNumber(Entity entity) {
    // Reads the sequence without advancing it, so repeated calls return the same value until
    // nextIssueNumber or setNextIssueNumber changes it.
    return PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
  }

  public void setNextIssueNumber(long next, Entity entity) {
    // Overwrites the sequence, and the next nextIssueNumber call counts on from the given value.
    PrimitiveAssociationSemantics.setSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator", next);
  }


  public Iterable<Entity> getSortedFields(Entity entity) {
    // Goes through the registered Project instance, so the sorting used is that of whatever
    // handler is registered for the type.
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).sortFields(AssociationSemantics.<Entity>getToMany(entity, "fields"), entity);
  }

  public Iterable<Entity> sortFields(Iterable<Entity> fields, Entity entity) {
    // When "fieldsSorted" is set, fields are ordered by their own ordinal. Otherwise they are
    // ordered by the ordinal of their linked CustomFieldPrototype.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "fieldsSorted", Boolean.class, null)) {
      return QueryOperations.query(fields, "ProjectCustomField", new SortByProperty(null, "ordinal", true));
    } else {
      return QueryOperations.query(fields, "ProjectCustomField", new SortByLinkProperty(null, "CustomFieldPrototype", "ordinal", "prototype", true));
    }
  }

  public Entity getProjectCustomField(String name, Entity entity) {
    // Matches on the name of the linked prototype, not on the field itself, and returns the first
    // hit, or null if none of the project's fields has a prototype of that name.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", name), "CustomFieldPrototype")));
  }


  public Entity getProjectCustomField(Entity prototype, Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
  }


  public long getNextIssueNumber(Entity entity) {
    return PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
  }

  public String getUrlUnsafe(String query, Integer pageNum, Entity entity) {
    // Builds the "Issues" page URI with folderId set to the project's short name, p to the page
    // number and q to the search query. Each value goes through the typeConvertManager bean.
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNum, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }


  public Entity getUser(String login, Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
  }

  public boolean isArchived(Entity entity) {
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "archived", Boolean.class, null);
  }

  public boolean isAccessible(Operation operation, Entity user, Entity entity) {
    // A project that has not been saved yet passes every check. For a saved one, a missing
    // permission mapping for the operation means access is denied.
    if (EntityOperations.isNew(entity)) {
      return true;
    }
    Permission permission = ((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission("Project", operation);
    if (permission != null) {
      return ((Security) ServiceLocator.getBean("security")).hasPermission(user, permission, entity);
    }
    return false;
  }

  public boolean isFolderAccessible(Operation operation, Entity user, Entity entity) {
    boolean result;
    // Reading the folder needs READ_ISSUE on the project, and sharing is always refused. Every
    // other operation goes through the registered handler's isAccessible.
    if (operation == Operation.READ) {
      result = ((Security) ServiceLocator.getBean("security")).hasPermission(user, Permission.READ_ISSUE, entity);
    } else if (operation == Operation.SHARE) {
      result = false;
    } else {
      result = ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).isAccessible(operation, user, entity);
    }
    return result;
  }

  // Issues whose number is n or starts with the digits of n (n0..n9, n00..n99, ...), below the current sequence value
  public Iterable<Entity> getIssuesByNumberPrefix(long n, Entity entity) {
    // Starts with the exact match, then adds one range per extra digit while the range start is
    // below the sequence value. For example, with n=3 and a sequence value of 350 it adds 30..39,
    // then 300..399, and stops at 3000, since 3000 >= 350.
    Iterable<Entity> result = QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "issues"), "Issue", new PropertyEqual("numberInProject", n));
    long issueCount = PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    long addend = 1;
    while (true) {
      n *= 10;
      addend *= 10;
      if (n >= issueCount) {
        break;
      }
      // The upper bound is the value just below n+addend, so each range holds exactly the numbers
      // with one more digit after the prefix.
      result = QueryOperations.concat(result, QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "issues"), "Issue", new And(new PropertyRange("numberInProject", n, PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(n + addend, Long.class)))));
    }
    return result;
  }


  private void init(String name, String shortName, Entity createdBy, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "shortName", shortName, String.class);
    DirectedAssociationSemantics.setToOne(entity, "createdBy", createdBy);
    securityLog.info("project " + name + " created");
  }

  public Iterable<Entity> getQueryProjects(Entity entity) {
    // A project's issue query covers only the project itself.
    return QueryOperations.singleton(entity);
  }

  public boolean isNotUnpinned(Entity user, Entity entity) {
    return ProjectPinImpl.isPinned(user, entity);
  }

  public void setPinned(Entity user, Boolean value, Entity entity) {
    ProjectPinImpl.setPinned(user, entity, value);
  }

  public String getTitle(Entity entity) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project", new Object[]{PrimitiveAssociationSemantics.get(entity, "name", String.class, getNullName())});
  }

  public String getKey(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null);
  }


  public static final Comparator<Entity> COMPARATOR = new Comparator<Entity>() {
    public int compare(Entity p1, Entity p2) {
      // When the name was changed in this transaction, the old value is compared, so the order
      // stays as it was before the change.
      String p1Name = EntityOperations.hasChanges((TransientEntity) p1, "name") ? (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) p1, "name", String.class, getNullName()) : (String) PrimitiveAssociationSemantics.get(p1, "name", String.class, getNullName());
      String p2Name = EntityOperations.hasChanges((TransientEntity) p2, "name") ? (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) p2, "name", String.class, getNullName()) : (String) PrimitiveAssociationSemantics.get(p2, "name", String.class, getNullName());
      // Names are compared by String.compareTo, and a null name sorts before any non-null one.
      if (p1Name != null && p2Name != null) {
        return p1Name.compareTo(p2Name);
      } else {
        if (p1Name == null) {
          if (p2Name == null) {
            return 0;
          } else {
            return -1;
          }
        } else {
          return 1;
        }
      }
    }
  };

  public static Entity constructor(String name, String shortName, Entity createdBy) {
    // Fails unless run() has registered the handler beforehand.
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, shortName, createdBy, __ENTITY_TYPE__);
  }

  public static Entity findProject(String shortName) {
    if (shortName == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", shortName)));
  }


  public static Entity findByName(String name) {
    if (name == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", name)));
  }

  public static Entity findByImportedId(String id) {
    return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("jiraId", id)));
  }

  @Nullable
  public static Entity findReadableProject(@Nullable String shortName, @NotNull Entity forUser) {
    if (shortName == null) {
      return null;
    }
    Entity project = findProject(shortName);
    // An unknown key gives null. A key the user may not read throws a SecurityException worded as
    // "not found", so a caller cannot tell it apart from a missing project.
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    if (!((Security) ServiceLocator.getBean("security")).hasPermission(forUser, Permission.READ_ISSUE, project)) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project_with_key_{0}_is_not_found", new Object[]{shortName}));
    }
    return project;
  }


  public static void deleteProject(Entity p) {
    PersistentEntityStoreImpl store = (PersistentEntityStoreImpl) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"));
    Environment env = store.getEnvironment();
    // Store GC stays suspended for the whole deletion and is resumed in the outer finally even if
    // a step throws.
    env.suspendGC();
    try {
      String name = (String) PrimitiveAssociationSemantics.get(p, "name", String.class, getNullName());
      securityLog.info("project " + name + " scheduled for deletion");
      boolean goon = true;
      // Indexing is suspended only if it was running, and only then resumed, so an outside
      // suspension is left in place.
      boolean shouldSuspendIndex = !TextIndexOperations.getTextIndexManager().isSuspended();
      if (shouldSuspendIndex) {
        TextIndexOperations.getTextIndexManager().suspendIndexing();
      }
      try {
        int deleted = 0;
        // Removes issues in batches of 500 and flushes after each one, until a pass finds none.
        // With the count check, progress is logged every second batch (1000, 2000, ...) and once
        // at the end.
        while (goon) {
          goon = false;
          for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "Issue", new LinkEqual("project", p)), 500))) {
            goon = true;
            EntityOperations.remove(issue);
            deleted++;
          }
          DnqUtils.getCurrentTransientSession().flush();
          if (deleted % 1000 == 0 || !(goon)) {
            securityLog.info(deleted + " issues deleted in project " + name);
          }
        }
        deleted = 0;
        goon = true;
        // Issue keys go in batches of 1000 once all issues are gone, and only after that is the
        // project entity itself removed and flushed.
        while (goon) {
          goon = false;
          for (Entity issueKey : Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "IssueKey", new LinkEqual("project", p)), 1000))) {
            goon = true;
            EntityOperations.remove(issueKey);
            deleted++;
          }
          DnqUtils.getCurrentTransientSession().flush();
          if (deleted % 1000 == 0 || !(goon)) {
            securityLog.info(deleted + " issue keys deleted in project " + name);
          }
        }

        EntityOperations.remove(p);
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        if (shouldSuspendIndex) {
          TextIndexOperations.getTextIndexManager().resumeIndexing();
        }
      }
    } finally {
      env.resumeGC();
    }
  }


  public static String trimName(String str) {
    return str == null ? null : str.trim();
  }

  public static String trimShortName(String str) {
    return str == null ? null : str.trim();
  }

  private static final Log securityLog = LogFactory.getLog("security");
  /**
   * Accepts only ASCII letters, digits and underscores, at least one character.
   */
  public static final String PROJECT_SHORT_NAME_REGEX = "[a-zA-Z0-9_]+";
}
