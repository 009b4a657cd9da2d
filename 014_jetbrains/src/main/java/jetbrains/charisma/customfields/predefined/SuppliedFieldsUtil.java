/*
 * Static helpers that read and change a project's predefined issue fields: versions, builds,
 * subsystems, assignees and type. Each asks the named SuppliedField bean for the project's field
 * and, when that field is a BundleProjectCustomField, works on its bundle. Readers return an empty
 * query or null when the field is missing or of another kind. The get-by-name helpers take the
 * first name match and pass it, with shouldExist, to ResponseUtil.assertExist. The create helpers
 * check the bundle's children for the name first, so a duplicate yields the existing subsystem or,
 * for versions, null.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SuppliedFieldsUtil {
  public SuppliedFieldsUtil() {
  }

  /**
   * Merges the affected-versions and fix-versions bundles. If both fields share bundle B, B's
   * elements are returned once via getElements. If they use different bundles F and A, F's
   * children are concatenated with A's. If only one bundle is present, its elements are returned.
   * If neither is present, the result is an empty Field query.
   */
  public static Iterable<Entity> getProjectVersions(Entity _this) {
    Entity affected = ((SuppliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(_this);
    Entity fix = ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(_this);
    Entity affectedList = null;
    Entity fixList = null;
    // A field that is not a BundleProjectCustomField leaves its list null, which drops it from the
    // choice below.
    if (DnqUtils._instanceOf(affected, "BundleProjectCustomField")) {
      affectedList = AssociationSemantics.getToOne(DnqUtils.cast(affected, "BundleProjectCustomField"), "bundle");
    }
    if (DnqUtils._instanceOf(fix, "BundleProjectCustomField")) {
      fixList = AssociationSemantics.getToOne(DnqUtils.cast(fix, "BundleProjectCustomField"), "bundle");
    }
    if (!(EntityOperations.equals(fixList, null))) {
      if (!(EntityOperations.equals(affectedList, null))) {
        if (EntityOperations.equals(fixList, affectedList)) {
          return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(fixList, "FieldBundle")).getElements(fixList);
        } else {
          return QueryOperations.concat(AssociationSemantics.getToMany(fixList, "children"), AssociationSemantics.getToMany(affectedList, "children"));
        }
      } else {
        return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(fixList, "FieldBundle")).getElements(fixList);
      }
    } else if (!(EntityOperations.equals(affectedList, null))) {
      return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(affectedList, "FieldBundle")).getElements(affectedList);
    } else {
      return QueryOperations.<Entity>empty("Field");
    }
  }

  public static Iterable<Entity> getIndividualAssignees(Entity _this) {
    Entity field = ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(_this);
    // The null test comes first. Only a UserProjectCustomField yields a bundle, whose
    // "individuals" association is returned. Any other case gives an empty User query.
    if (!(EntityOperations.equals(field, null)) && DnqUtils._instanceOf(field, "UserProjectCustomField")) {
      return AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast(field, "UserProjectCustomField"), "bundle"), "individuals");
    }
    return QueryOperations.empty("User");
  }

  /**
   * Builds come from the fix-build field's bundle in getSorted order. Any non-bundle field gives
   * an empty Field query.
   */
  public static Iterable<Entity> getProjectBuilds(Entity _this) {
    Entity projectCustomField = ((SuppliedField) ServiceLocator.getBean("issueFixBuild")).getProjectField(_this);
    if (DnqUtils._instanceOf(projectCustomField, "BundleProjectCustomField")) {
      return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(projectCustomField, "BundleProjectCustomField"), "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(DnqUtils.cast(projectCustomField, "BundleProjectCustomField"), "bundle"));
    } else {
      return QueryOperations.<Entity>empty("Field");
    }
  }

  /**
   * Same pattern as getProjectBuilds, but for the subsystem field's bundle.
   */
  public static Iterable<Entity> getProjectSubsystems(Entity _this) {
    Entity field = ((SuppliedField) ServiceLocator.getBean("issueSubsystem")).getProjectField(_this);
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle"));
    } else {
      return QueryOperations.<Entity>empty("Field");
    }
  }

  /**
   * Takes the first build named buildName from getProjectBuilds, or null if none matches.
   * assertExist receives the label, the result, the name and shouldExist before the result is
   * returned.
   */
  public static Entity getBuild(Entity _this, String buildName, boolean shouldExist) {
    Entity build = QueryOperations.getFirst(QueryOperations.query(getProjectBuilds(_this), "Field", new PropertyEqual("name", buildName)));
    ResponseUtil.assertExist("Project build", build, buildName, shouldExist);
    return build;
  }

  public static Entity getSubsystem(Entity _this, String subsystemName, boolean shouldExist) {
    Entity subsystem = QueryOperations.getFirst(QueryOperations.query(getProjectSubsystems(_this), "Field", new PropertyEqual("name", subsystemName)));
    ResponseUtil.assertExist("Subsystem", subsystem, subsystemName, shouldExist);
    return subsystem;
  }

  /**
   * Searches the merged list from getProjectVersions, so a name can match in either the affected
   * or the fix bundle, and the first hit wins.
   */
  public static Entity getVersion(Entity _this, String versionName, boolean shouldExist) {
    Entity field = QueryOperations.getFirst(QueryOperations.query(getProjectVersions(_this), "Field", new PropertyEqual("name", versionName)));
    ResponseUtil.assertExist("Version", field, versionName, shouldExist);
    return field;
  }

  /**
   * Returns the subsystem field's first default value cast to Field. Returns null when the field
   * is missing or not bundle-based.
   */
  public static Entity getDefaultSubsystem(Entity _this) {
    Entity field = ((SuppliedField) ServiceLocator.getBean("issueSubsystem")).getProjectField(_this);
    if (!(EntityOperations.equals(field, null)) && DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      return DnqUtils.cast(Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field)).first(), "Field");
    } else {
      return null;
    }
  }

  /**
   * Lookup by name comes first. An existing child with that name is returned unchanged, and its
   * owner is not touched.
   */
  public static Entity createSubsystem(Entity _this, String name, Entity owner) {
    Entity field = ((SuppliedField) ServiceLocator.getBean("issueSubsystem")).getProjectField(_this);
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      Entity bundle = AssociationSemantics.getToOne(DnqUtils.cast(field, "BundleProjectCustomField"), "bundle");
      Entity value = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", name)));
      if (!(EntityOperations.equals(value, null))) {
        return value;
      }
      // New elements are created by the bundle itself. The owner is set only when the created
      // element is an OwnedField.
      value = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle);
      if (DnqUtils._instanceOf(value, "OwnedField")) {
        DirectedAssociationSemantics.setToOne(DnqUtils.cast(value, "OwnedField"), "owner", owner);
      }
      return value;
    } else {
      return null;
    }
  }

  /**
   * Versions are created only in the fix-versions bundle. The result is null when that field is
   * not bundle-based or when createVersionInBundle finds the name taken.
   */
  public static Entity createFixedProjectVersion(Entity _this, String name, String description, Long releaseDate, boolean isReleased, boolean isArchived) {
    Entity fixedField = ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(_this);
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      return SuppliedFieldsUtil.createVersionInBundle(_this, AssociationSemantics.getToOne(DnqUtils.cast(fixedField, "BundleProjectCustomField"), "bundle"), name, description, releaseDate, isReleased, isArchived);
    } else {
      return null;
    }
  }

  /**
   * Unlike createSubsystem, a duplicate name returns null rather than the existing element.
   */
  public static Entity createVersionInBundle(Entity _this, Entity bundle, String name, String description, Long releaseDate, boolean isReleased, boolean isArchived) {
    // a version with the same name already exists in the bundle
    if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", name))))) {
      return null;
    }
    Entity field = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle);
    // The description is set on any created element. The release date and the released and
    // archived flags are set only when the element is a ProjectVersion.
    PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    if (DnqUtils._instanceOf(field, "ProjectVersion")) {
      Entity version = DnqUtils.cast(field, "ProjectVersion");
      PrimitiveAssociationSemantics.set(version, "releaseDate", releaseDate);
      PrimitiveAssociationSemantics.set(version, "released", isReleased, Boolean.class);
      PrimitiveAssociationSemantics.set(version, "archived", isArchived, Boolean.class);
    }
    return field;
  }

  /**
   * Replaces the subsystem field's default values with a one-element set holding the given
   * subsystem. It does nothing when the field is not bundle-based.
   */
  public static void setDefaultSubsystem(Entity _this, Entity subsystem) {
    Entity field = ((SuppliedField) ServiceLocator.getBean("issueSubsystem")).getProjectField(_this);
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(field, "BundleProjectCustomField"), "BundleProjectCustomField")).setDefaultValues(QueryOperations.singleton(subsystem), DnqUtils.cast(field, "BundleProjectCustomField"));
    }
  }

  /**
   * Here _this is an entity with a "project" link rather than a project. The issue-type field of
   * that project turns typeName into a value, and the type prototype then stores that value on
   * _this.
   */
  public static void setType(Entity _this, String typeName) {
    ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(((SuppliedField) ServiceLocator.getBean("issueType")).getPrototype(), "CustomFieldPrototype")).setValue(_this, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(((SuppliedField) ServiceLocator.getBean("issueType")).getProjectField(AssociationSemantics.getToOne(_this, "project")), "ProjectCustomField")).createValueFromString(typeName, ((SuppliedField) ServiceLocator.getBean("issueType")).getProjectField(AssociationSemantics.getToOne(_this, "project"))), ((SuppliedField) ServiceLocator.getBean("issueType")).getPrototype());
  }
}
