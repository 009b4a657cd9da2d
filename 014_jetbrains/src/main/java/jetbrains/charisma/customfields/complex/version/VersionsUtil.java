/*
 * Builds the list of versions a version field can take. Versions marked archived are left out.
 * Unreleased versions come in ascending ordinal order and released ones in descending ordinal
 * order. CheatPredefinedVersions decides, per field, which group comes first.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VersionsUtil {
    private VersionsUtil() {
    }

    public static Iterable<Entity> getPossibleValuesForVersionField(Entity customField) {
        // The field's "bundle" link is cast to a versions bundle. Its elements are fetched twice,
        // once for each half of the combined result, and each half filters its own copy.
        final Entity versionsBundle = DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle");
        // Example with ordinals 1 and 2 released, 3 unreleased and 4 archived: released-first
        // gives 2, 1, 3, and the other order gives 3, 2, 1.
        if (CheatPredefinedVersions.showReleasedVersionsFirst(customField)) {
            return getReleasedThenUnreleased((((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(versionsBundle, "ProjectVersionsBundle"))).getElements(versionsBundle), (((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(versionsBundle, "ProjectVersionsBundle"))).getElements(versionsBundle));
        } else {
            return getUnreleasedThenReleased((((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(versionsBundle, "ProjectVersionsBundle"))).getElements(versionsBundle), (((ProjectVersionsBundleImpl) DnqUtils.<ProjectVersionsBundleImpl>getPersistentClassInstance(versionsBundle, "ProjectVersionsBundle"))).getElements(versionsBundle));
        }
    }

    public static Iterable<Entity> getUnreleasedVersionsNatural(Iterable<Entity> source) {
        return QueryOperations.<Entity>query(
                QueryOperations.<Entity>query(source, "ProjectVersion",
                        new UnaryNot(new Or(new PropertyEqual("archived", Boolean.TRUE), new PropertyEqual("released", Boolean.TRUE)))),
                "ProjectVersion", new SortByProperty(null, "ordinal", true));
    }

    public static Iterable<Entity> getReleasedVersionsNatural(Iterable<Entity> source) {
        return QueryOperations.<Entity>query(
                QueryOperations.<Entity>query(source, "ProjectVersion",
                        new And(new PropertyEqual("released", Boolean.TRUE), new UnaryNot(new PropertyEqual("archived", Boolean.TRUE)))),
                "ProjectVersion", new SortByProperty(null, "ordinal", false));
    }

    public static Iterable<Entity> getUnreleasedThenReleased(Iterable<Entity> unreleasedSource, Iterable<Entity> releasedSource) {
        // concat keeps the order within each part and places the unreleased part first.
        return QueryOperations.<Entity>concat(getUnreleasedVersionsNatural(unreleasedSource), getReleasedVersionsNatural(releasedSource));
    }

    public static Iterable<Entity> getReleasedThenUnreleased(Iterable<Entity> releasedSource, Iterable<Entity> unreleasedSource) {
        return QueryOperations.<Entity>concat(getReleasedVersionsNatural(releasedSource), getUnreleasedVersionsNatural(unreleasedSource));
    }
}
