package jetbrains.charisma.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

/**
 * A build configuration mapping: the build configuration (and its project) on the build server,
 * and the last build processed.
 */
open class XdTeamcityChangeProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdLegacyEntityType<TeamcityBuildConfMappingImpl, XdTeamcityChangeProcessor>()

    var teamcityProjectId by xdStringProp()
    var teamcityProjectName by xdStringProp()
    var teamcityBuildTypeId by xdStringProp()
    var teamcityBuildTypeName by xdStringProp()
    var teamcityLastBuildId by xdNullableLongProp()
    var teamcityLastBuildNumber by xdStringProp()
    /**
     * When the last processed build started (ms).
     */
    var teamcityLastBuildAssembled by xdNullableLongProp()
    var teamcityLastChangeId by xdNullableLongProp()

    /**
     * Set while the mapping's first run is to come: that run records the builds without applying
     * the mapping commands.
     */
    var buildTaxidermy by xdBooleanProp()

    override fun constructor() {
        this.isEnabled = true
        this.buildTaxidermy = true
        this.taxidermy = true
        // The first build's queries read the previous build's time.
        this.teamcityLastBuildAssembled = 0L
    }
}
