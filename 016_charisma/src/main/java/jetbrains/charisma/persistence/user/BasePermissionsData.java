/*
 * Works out which project custom fields a user may read or write and indexes them for lookup.
 * calculateProjectCustomFields walks a ProjectCustomFieldsSnapshot and asks the subclass, through
 * getProjectsForPermission, which projects each field's read or write permission covers. It then
 * files every permitted field by prototype, by bundle id and by bundle, and also adds it to
 * ordered sets of all permitted fields and prototypes. The getters read these structures and
 * return them directly, and this class only fills them, so their contents depend on
 * calculateProjectCustomFields having run first. For a key with no entry, the getters return an
 * empty immutable collection.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.youtrack.core.security.Permission;

public abstract class BasePermissionsData {

  /**
   * Prototype to the project custom fields readable through it, in snapshot order.
   */
  protected final Map<Entity, List<Entity>> readPermittedCustomFields = new
    HashMap<Entity, List<Entity>>();
  protected final Map<Entity, List<Entity>> writePermittedCustomFields = new
    HashMap<Entity, List<Entity>>();
  /**
   * Keyed by the bundle's EntityId, so a lookup needs only the id and not the bundle entity.
   */
  protected Map<EntityId, List<Entity>>
    bundleReadPermittedCustomFields = new HashMap<EntityId, List<Entity>>();
  protected Map<EntityId, List<Entity>>
    bundleWritePermittedCustomFields = new HashMap<EntityId, List<Entity>>();
  /**
   * Bundle entity to the prototypes of the permitted fields that use it.
   */
  protected Map<Entity, Set<Entity>>
    bundleReadPermittedCustomFieldPrototypes = new HashMap<Entity, Set<Entity>>();
  protected Map<Entity, Set<Entity>> bundleWritePermittedCustomFieldPrototypes = new
    HashMap<Entity, Set<Entity>>();
  /**
   * LinkedHashSet keeps the first-seen order and drops repeats of a field or prototype.
   */
  protected final Set<Entity> allReadPermittedCustomFields = new LinkedHashSet<Entity>();
  protected final Set<Entity> allReadPermittedCustomFieldPrototypes = new
    LinkedHashSet<Entity>();
  protected final Set<Entity> allWritePermittedCustomFields = new LinkedHashSet<Entity>();
  protected final Set<Entity> allWritePermittedCustomFieldPrototypes = new
    LinkedHashSet<Entity>();

  /**
   * Returns the live set, not a copy, so changes made by the caller change this object's data.
   */
  public Set<Entity> getReadPermittedCustomFields() {
    return allReadPermittedCustomFields;
  }

  public Set<Entity> getWritePermittedCustomFields() {
    return allWritePermittedCustomFields;
  }

  public Set<Entity> getReadPermittedCustomFieldPrototypes() {
    return allReadPermittedCustomFieldPrototypes;
  }

  public Set<Entity> getWritePermittedCustomFieldPrototypes() {
    return allWritePermittedCustomFieldPrototypes;
  }

  public List<Entity> getReadPermittedCustomFields(Entity prototype) {
    List<Entity> pcfs = readPermittedCustomFields.get(prototype);
    // With no entry, the empty list from Collections.emptyList passes the List type check and is
    // returned; it is immutable, so callers must not add to it.
    return pcfs == null ? asReadFieldList (Collections.emptyList(), List.class)
      : pcfs;
  }

  public List<Entity> getWritePermittedCustomFields(Entity prototype) {
    List<Entity> pcfs = writePermittedCustomFields.get(prototype);
    return pcfs == null ? asWriteFieldList (Collections.emptyList(), List.class)
      : pcfs;
  }

  public List<Entity> getBundleReadPermittedCustomFields(EntityId bundleId) {
    List<Entity> pcfs = bundleReadPermittedCustomFields.get(bundleId);
    return pcfs == null ? asBundleReadFieldList (Collections.emptyList(), List.class
    ) : pcfs;
  }

  public List<Entity> getBundleWritePermittedCustomFields(EntityId bundleId) {
    List<Entity> pcfs = bundleWritePermittedCustomFields.get(bundleId);
    return pcfs == null ? asBundleWriteFieldList (Collections.emptyList(), List.class
    ) : pcfs;
  }

  public Set<Entity> getBundleReadPermittedCustomFieldPrototypes(Entity bundle) {
    Set<Entity> cfps = bundleReadPermittedCustomFieldPrototypes.get(bundle);
    return cfps == null ? asBundleReadPrototypeSet(Collections.<Entity>emptySet(),
      Set.class) : cfps;
  }

  public Set<Entity> getBundleWritePermittedCustomFieldPrototypes(Entity bundle) {
    Set<Entity> cfps = bundleWritePermittedCustomFieldPrototypes.get(bundle);
    return cfps == null ? asBundleWritePrototypeSet(Collections.<Entity>emptySet(),
      Set.class) : cfps;
  }

  /**
   * Subclasses return the projects in which the permission holds; null is accepted and treated as
   * no projects.
   */
  protected abstract Set<Entity> getProjectsForPermission(Permission issueRead);

  protected void calculateProjectCustomFields(final ProjectCustomFieldsSnapshot
                                                projectCustomFieldsSnapshot) {
    // Fetched once per pass and reused for every field's read check.
    Set<Entity> createIssueProjects = getProjectsForPermission(Permission.CREATE_ISSUE);
    // Per-pass caches keyed by permission name, so getProjectsForPermission is called once for
    // each distinct read or write permission name.
    final Map<String, Set<Entity>> readPermissionsToProject = new
      java.util.HashMap<String, Set<Entity>>(2);
    final Map<String, Set<Entity>> writePermissionsToProject = new
      java.util.HashMap<String, Set<Entity>>(2);

    for (ProjectCustomFieldsSnapshot.Field pcf : projectCustomFieldsSnapshot.projectCustomFields
      ) {
      Entity prototype = pcf.prototype;
      Entity bundle = pcf.bundle;
      Entity project = pcf.project;

      Collection<Entity> readPermittedProjects = getReadPermittedProjects(
        readPermissionsToProject,
        projectCustomFieldsSnapshot.privateCustomFields,
        prototype, createIssueProjects, pcf.prototypeReadPermissionName);
      // Fields without a bundle are indexed only by prototype and in the all-fields sets.
      boolean hasBundle = !EntityOperations.equals(bundle, null);
      // A field counts as readable only when its own project is among the permitted projects; a
      // null result means it is not readable.
      if (readPermittedProjects != null && readPermittedProjects.contains(project)) {
        List<Entity> fields = readPermittedCustomFields.get(prototype);
        if (fields == null) {
          fields = new ArrayList<Entity>(1);
          readPermittedCustomFields.put(prototype, fields);
        }
        fields.add(pcf.projectCustomField);

        // For a bundle-backed field, the field is recorded under the bundle's id and its prototype
        // under the bundle.
        if (hasBundle) {
          EntityId bundleId = pcf.bundleId;
          fields = bundleReadPermittedCustomFields.get(bundleId);
          if (fields == null) {
            fields = new ArrayList<Entity>(1);
            bundleReadPermittedCustomFields.put(bundleId, fields);
          }
          fields.add(pcf.projectCustomField);
          Set<Entity> protos = bundleReadPermittedCustomFieldPrototypes.get(bundle);
          if (protos == null) {
            protos = new HashSet<Entity>();
            bundleReadPermittedCustomFieldPrototypes.put(bundle, protos);
          }
          protos.add(prototype);
        }
        allReadPermittedCustomFields.add(pcf.projectCustomField);
        allReadPermittedCustomFieldPrototypes.add(prototype);
      }

      Set<Entity> writePermittedProjects = getWritePermittedProjects(
        writePermissionsToProject,
        pcf.prototypeWritePermissionName);
      // The write check is independent of the read check, so a field may be writable without being
      // readable.
      if (writePermittedProjects != null && writePermittedProjects.contains(project)) {
        List<Entity> fields = writePermittedCustomFields.get(prototype);
        if (fields == null) {
          fields = new ArrayList<Entity>(1);
          writePermittedCustomFields.put(prototype, fields);
        }
        fields.add(pcf.projectCustomField);

        if (hasBundle) {
          EntityId bundleId = bundle.getId();
          fields = bundleWritePermittedCustomFields.get(bundleId);
          if (fields == null) {
            fields = new ArrayList<Entity>(1);
            bundleWritePermittedCustomFields.put(bundleId, fields);
          }
          fields.add(pcf.projectCustomField);
          Set<Entity> protos = bundleWritePermittedCustomFieldPrototypes.get(bundle
          );
          if (protos == null) {
            protos = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
            bundleWritePermittedCustomFieldPrototypes.put(bundle, protos);
          }
          protos.add(prototype);
        }
        allWritePermittedCustomFields.add(pcf.projectCustomField);
        allWritePermittedCustomFieldPrototypes.add(prototype);
      }
    }
  }

  /**
   * Returns the cached set for the name, or asks the subclass once and caches the answer, null
   * included.
   */
  private Set<Entity> getWritePermittedProjects(Map<String, Set<Entity>> writePermissionsToProject, String writePermissionName) {
    final Set<Entity> writePermittedProjects;
    if (writePermissionsToProject.containsKey(writePermissionName)) {
      writePermittedProjects = writePermissionsToProject.get(writePermissionName);
    } else {
      // Enum.valueOf throws IllegalArgumentException for a name that is not a Permission constant,
      // and NullPointerException for a null name.
      writePermittedProjects = getProjectsForPermission(Enum.valueOf(Permission.class,
        writePermissionName));
      writePermissionsToProject.put(writePermissionName, writePermittedProjects);
    }
    return writePermittedProjects;
  }

  /**
   * Same caching as the write variant, with one addition: for fields that are not private,
   * projects where issues can be created also grant read access.
   */
  private Set<Entity> getReadPermittedProjects(Map<String, Set<Entity>> readPermissionsToProject, Set<Entity> privateFields, Entity prototype, Set<Entity> createIssueProjects, String readPermissionName) {
    Set<Entity> readPermittedProjects;
    if (readPermissionsToProject.containsKey(readPermissionName)) {
      readPermittedProjects = readPermissionsToProject.get(readPermissionName);
    } else {
      readPermittedProjects = getProjectsForPermission(Enum.valueOf(Permission.class,
        readPermissionName));
      // Example: if the read permission covers {P1} and CREATE_ISSUE covers {P2}, a non-private
      // field becomes readable in {P1, P2}.
      if (!privateFields.contains(prototype) && createIssueProjects != null) {
        // non-private fields are also readable in projects where issues can be created
        if (readPermittedProjects == null) {
          // Reuses the CREATE_ISSUE set itself when the read permission yields null.
          readPermittedProjects = createIssueProjects;
        } else {
          // Copies before adding so the set returned by the subclass is left unchanged.
          readPermittedProjects = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>
            (readPermittedProjects);
          readPermittedProjects.addAll(createIssueProjects);
        }
      }
      readPermissionsToProject.put(readPermissionName, readPermittedProjects);
    }
    return readPermittedProjects;
  }

  // Safe casts: the value when it has the given type, null otherwise
  private static <T> T asReadFieldList(Object o, Class<T> type) {
    // Returns o cast to type when it is an instance of type, otherwise null; the five helpers
    // below behave the same way.
    return type.isInstance(o) ? (T) o : null;
  }

  private static <T> T asWriteFieldList(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  private static <T> T asBundleReadFieldList(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  private static <T> T asBundleWriteFieldList(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  private static <T> T asBundleReadPrototypeSet(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  private static <T> T asBundleWritePrototypeSet(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
