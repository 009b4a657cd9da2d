/*
 * Stores application-wide settings as typed properties on one entity type and records which
 * refactorings have been applied. Plain settings are read and written through property delegates.
 * The legacy type computes the time zone, locale and next link id. The companion checks for an
 * applied refactoring before it records one.
 */
package jetbrains.youtrack.persistent

import java.util.Locale
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.RefactoringDescriptorImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import org.joda.time.DateTimeZone

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    var setupComplete by xdBooleanProp()
    var username: String? by xdBlobStringProp()
    var license: String? by xdBlobStringProp()
    var domain: String? by xdBlobStringProp()
    var httpsOnly by xdBooleanProp()
    var defaultTimeZoneId: String? by xdStringProp()
    var defaultDateFieldFormat: String? by xdStringProp()
    var administratorEmail: String? by xdStringProp()
    var touchedByBuild by xdIntProp()
    var touchedByVersion: String? by xdStringProp()
    var uuid: String? by xdStringProp()
    var allowStatisticsCollection by xdBooleanProp()
    /**
     * Both delete policies are CLEAR, so deleting either side empties the link rather than
     * cascading.
     */
    var logo by xdLink0_1(XdPersistentImageFile, onDelete = CLEAR, onTargetDelete = CLEAR)
    var maxOrderedIssues by xdIntProp()

    companion object : XdLegacyEntityType<ApplicationMetaDataImpl, XdApplicationMetaData>() {
        // True when at least one RefactoringDescriptor entity has a uid property equal to uid.
        fun refactoringApplied(uid: String): Boolean {
            return !QueryOperations.isEmpty(QueryOperations.query(null, "RefactoringDescriptor", PropertyEqual("uid", uid)))
        }

        fun saveAsAppliedRefactoring(uid: String) {
            if (!refactoringApplied(uid)) {
                // Runs only after the lookup, so a uid that is already recorded is not stored
                // again.
                RefactoringDescriptorImpl.`constructor`(uid)
            }
        }
    }

    val timezone: DateTimeZone get() = mpsType.getTimeZone(entity)

    /**
     * The setter writes through the legacy type for this entity, but the getter calls a static
     * method that is not given the entity.
     */
    var locale: Locale
        set(value) {
            mpsType.setLocale(value, entity)
        }
        get() = ApplicationMetaDataImpl.getLocale()
    
    val nextLinkId: Long get() = mpsType.getNextLinkId(entity)
}
