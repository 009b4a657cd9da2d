/*
 * Decides whether a version field lists released versions first: true when its prototype's name,
 * lower-cased, starts with "affect".
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

public class CheatPredefinedVersions {
    public static boolean showReleasedVersionsFirst(Entity field) {
        Entity bpcf = AssociationSemantics.getToOne(field, "prototype");
        // For example, "Affected versions" gives true and "Fix versions" gives false.
        return ((String) PrimitiveAssociationSemantics.get(bpcf, "name", String.class, null)).toLowerCase().startsWith("affect");
    }
}
