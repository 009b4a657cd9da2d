/*
 * Writes audit lines to the "security" log when bundle-backed custom field settings change. Three
 * factory methods each return an anonymous EntityAdapter. Its sync callbacks build a message from
 * the entity and its linked bundle, prototype and project, then hand it to the one shared static
 * logger. Update callbacks test each property or link separately with hasChanges on the old
 * transient entity, so a single update can emit several lines, one per changed item. Value lists
 * are turned into text by one shared helper that writes bracketed, comma-joined names.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BundleTypeAuditListener {

    /**
     * Shared by every adapter these factories return; the logger is looked up by the category name
     * "security", not by this class, so output follows that category's configuration.
     */
    private static final Log securityLog = LogFactory.getLog("security");

    /**
     * Only static factories and helpers are exposed, so the private constructor keeps the class
     * from being instantiated.
     */
    private BundleTypeAuditListener() {
    }

    /**
     * Joins the name property of each value inside brackets with no spaces. For values named Major
     * and Minor the result is "[Major,Minor]", and an empty iterable gives "[]". The first flag
     * suppresses the comma before the first element.
     */
    private static String buildValuesRepresentation(Iterable<Entity> values) {
        StringBuilder valuesPresentation = new StringBuilder("[");
        boolean first = true;
        for (Entity value : Sequence.fromIterable(values)) {
            if (!first) {
                valuesPresentation.append(",");
            }
            // A value without a name is appended through StringBuilder.append(String), which
            // writes the text "null" in its place.
            valuesPresentation.append(((String) PrimitiveAssociationSemantics.get(value, "name", String.class, null)));
            first = false;
        }
        return (valuesPresentation.append("]")).toString();
    }

    /**
     * Listener for project-level bundle custom fields. It logs which bundle and default values a
     * field gets in a project, later default value changes, and changes to whether the field may
     * be empty.
     */
    public static EntityAdapter<Entity> createFieldProjectCFListener() {
        return new EntityAdapter<Entity>() {
            @Override
            public void addedSync(Entity added) {
                StringBuilder message = new StringBuilder();
                // The field is shown by its name with id, taken through the CustomFieldPrototype
                // persistent class. A project without a name falls back to
                // IssueFolderImpl.getNullName(). Default values are sorted ascending by the stored
                // element order property, so they print in the link's own order rather than the
                // query's.
                message.append("bundle ").append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "bundle"), "name", String.class, null))).append(" set to field ").append(((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(added, "prototype"))).append(" in project ").append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "project"), "name", String.class, IssueFolderImpl.getNullName()))).append(" with default value(s) ").append(BundleTypeAuditListener.buildValuesRepresentation(QueryOperations.<Entity>query(AssociationSemantics.getToMany(added, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))));
                securityLog.info(message.toString());
                // The superclass callback is still invoked after logging, so any behaviour the
                // base adapter has is kept.
                super.addedSync(added);
            }

            @Override
            public void updatedSync(Entity old, Entity current) {
                // The field and project come from old, but the new default list is read from
                // current, so the line reports values after the change.
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "defaultValues")) {
                    StringBuilder message = new StringBuilder();
                    message.append("changed default values for field ").append(((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(old, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(old, "prototype"))).append(" in project ").append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "project"), "name", String.class, IssueFolderImpl.getNullName()))).append(". New default values: ").append(BundleTypeAuditListener.buildValuesRepresentation(QueryOperations.<Entity>query(AssociationSemantics.getToMany(current, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))));
                    securityLog.info(message.toString());
                }
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "canBeEmpty")) {
                    StringBuilder message = new StringBuilder();
                    message.append("field ").append(((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(old, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(old, "prototype"))).append(" in project ").append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "project"), "name", String.class, IssueFolderImpl.getNullName())));
                    // The wording follows the new value on current: true yields "is now permitted
                    // to have empty values", false yields "is not allowed to be empty anymore".
                    if ((Boolean) PrimitiveAssociationSemantics.get(current, "canBeEmpty", Boolean.class, null)) {
                        message.append(" is now permitted to have empty values");
                    } else {
                        message.append(" is not allowed to be empty anymore");
                    }
                    securityLog.info(message.toString());
                }
                super.updatedSync(old, current);
            }
        };
    }

    /**
     * Listener for FieldBundle entities that logs creation with the bundle's values, value
     * additions and removals, renames and deletion.
     */
    public static EntityAdapter<Entity> createFieldBundleListener() {
        return new EntityAdapter<Entity>() {
            @Override
            public void addedSync(Entity added) {
                // getSorted is called on the persistent class instance registered for FieldBundle,
                // not on a new FieldBundleImpl, so the ordering comes from whichever instance is
                // registered under that type name.
                securityLog.info("Bundle with name: " + ((String) PrimitiveAssociationSemantics.get(added, "name", String.class, null)) + " created with fields " + BundleTypeAuditListener.buildValuesRepresentation(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(added, "FieldBundle")).getSorted(added)));
                super.addedSync(added);
            }

            @Override
            public void updatedSync(Entity old, Entity current) {
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "children")) {
                    // Added values are listed by name, while removed ones are reported only as a
                    // count. Two removals give "Removed: 2 items."
                    securityLog.info("Bundle " + ((String) PrimitiveAssociationSemantics.get(old, "name", String.class, null)) + " values changed. Added: " + BundleTypeAuditListener.buildValuesRepresentation(AssociationSemantics.<Entity>getAddedLinks((TransientEntity) old, "children")) + ". Removed: " + QueryOperations.getSize(AssociationSemantics.<Entity>getRemovedLinks((TransientEntity) old, "children")) + " items.");
                }
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "name")) {
                    // The old name is read from old and the new one from current. Renaming
                    // Priorities to Levels logs "Bundle name Priorities changed to Levels".
                    securityLog.info("Bundle name " + ((String) PrimitiveAssociationSemantics.get(old, "name", String.class, null)) + " changed to " + ((String) PrimitiveAssociationSemantics.get(current, "name", String.class, null)));
                }
                super.updatedSync(old, current);
            }

            @Override
            public void removedSyncAfterConstraints(Entity removed) {
                // Logged in the after-constraints removal callback, reading the name from the
                // removed entity itself.
                securityLog.info("Bundle with name: " + ((String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null)) + " removed");
                super.removedSyncAfterConstraints(removed);
            }
        };
    }

    /**
     * Listener for BundleCustomFieldDefaults entities. Its private builders each produce one "for
     * field ..." sentence about a single setting, reused by both the add and the update callbacks.
     */
    public static EntityAdapter<Entity> createBundleFieldDefaultsAuditListener() {
        return new EntityAdapter<Entity>() {
            @Override
            public void addedSync(Entity added) {
                // Creation logs three lines: bundle, default values and empty-field text. The
                // null-value permission is logged only when it changes later.
                securityLog.info(buildBundleMessage(added));
                securityLog.info(buildDefaultsMessage(added));
                securityLog.info(buildEmptyFieldTextMessage(added));
                super.addedSync(added);
            }

            @Override
            public void updatedSync(Entity old, Entity current) {
                // Each setting is checked independently, and every message is built from current,
                // so it shows the value after the update.
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "bundle")) {
                    securityLog.info(buildBundleMessage(current));
                }
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "defaultValues")) {
                    securityLog.info(buildDefaultsMessage(current));
                }
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "nullValueText")) {
                    securityLog.info(buildEmptyFieldTextMessage(current));
                }
                if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) old, "canHaveNullValue")) {
                    securityLog.info(buildNullValueTextMessage(current));
                }
                super.updatedSync(old, current);
            }

            @Override
            public void removedSyncAfterConstraints(Entity removed) {
                // The prototype name is read with getOldValue instead of get, and the superclass
                // callback is not invoked here.
                securityLog.info("defaults are being cleaned for field with name " + ((String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) (Entity) AssociationSemantics.getToOne(removed, "prototype"), "name", String.class, null)));
            }

            public void removedSync(Entity removed) {
                // A fixed text with no field name is logged from this removal callback.
                securityLog.info("defaults are cleaned");
            }

            private String buildBundleMessage(Entity defaults) {
                final StringBuilder message = new StringBuilder("for field ");
                message.append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null))).append(" Default bundle is set to ").append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "bundle"), "name", String.class, null)));
                return message.toString();
            }

            private String buildDefaultsMessage(Entity defaults) {
                final StringBuilder message = new StringBuilder("for field ");
                // Sorting uses the defaults entity's own element order property, which differs
                // from the one used for project custom fields.
                message.append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null))).append(" default values are set to ").append(BundleTypeAuditListener.buildValuesRepresentation(QueryOperations.<Entity>query(AssociationSemantics.getToMany(defaults, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))).append(".");
                return message.toString();
            }

            private String buildEmptyFieldTextMessage(Entity defaults) {
                final StringBuilder message = new StringBuilder("for field ");
                message.append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null))).append(" default empty field text is set to ").append(((String) PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null))).append(".");
                return message.toString();
            }

            private String buildNullValueTextMessage(Entity defaults) {
                final StringBuilder message = new StringBuilder("for field ");
                message.append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null))).append(" null values are ");
                // An unset canHaveNullValue counts as true here, which produces "now allowed".
                boolean nullValuePermitted = (Boolean) PrimitiveAssociationSemantics.get(defaults, "canHaveNullValue", Boolean.class, true);
                message.append(nullValuePermitted ? "now allowed" : "not allowed anymore");
                return message.append(".").toString();
            }
        };
    }
}
