/*
 * Exposes a stored action group as a REST entity: four boolean switches, a command and a query
 * text, and links to a TeamCity changes processor and a build custom field. Each property is
 * backed by a metadata delegate. updateFrom copies the six scalar values and the build field link
 * from an incoming entity. Both access checks defer to the linked processor.
 */
package jetbrains.charisma.teamcity.gaprest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.teamcity.action.ActionGroupImpl
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink

@Suppress("unused")
open class ActionGroup : MpsDatabaseEntity(), Secured {

    /**
     * Fetches the store's cached ActionGroupImpl class instance; the cast throws
     * ClassCastException if the entity's store is not a TransientEntityStoreImpl.
     */
    override val mpsClass: ActionGroupImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(ActionGroupImpl::class.java) as ActionGroupImpl

    private val processRedBuildsDelegate = boolean()
    var processRedBuilds: Boolean by processRedBuildsDelegate

    private val processMatchingIssuesDelegate = boolean()
    var processMatchingIssues: Boolean by processMatchingIssuesDelegate

    private val processRelatedIssuesDelegate = boolean()
    var processRelatedIssues: Boolean by processRelatedIssuesDelegate

    private val addEachBuildDelegate = boolean()
    var addEachBuild: Boolean by addEachBuildDelegate

    private val commandDelegate = string()
    var command: String? by commandDelegate

    private val queryDelegate = string()
    var query: String? by queryDelegate

    /**
     * This link is not in updateFrom's list, so an update never moves a group to another
     * processor.
     */
    private val buildProcessorDelegate = directed(TeamcityChangesProcessor::class)
    var buildProcessor: TeamcityChangesProcessor? by buildProcessorDelegate

    private val buildFieldDelegate = directed(BuildProjectCustomField::class)
    var buildField: BuildProjectCustomField? by buildFieldDelegate

    /**
     * Every property except buildProcessor is copied from that, with the build field going through
     * applyLink because it is a link rather than a scalar.
     */
    override fun updateFrom(that: Entity) {
        apply(that, ActionGroup::processRedBuilds)
        apply(that, ActionGroup::processMatchingIssues)
        apply(that, ActionGroup::processRelatedIssues)
        apply(that, ActionGroup::addEachBuild)
        apply(that, ActionGroup::command)
        apply(that, ActionGroup::query)
        applyLink(that, ActionGroup::buildField)
    }

    /**
     * With no linked processor both checks return true; otherwise the processor decides, so a
     * processor whose canUpdate is false blocks edits to all its groups.
     */
    override fun canAccess() = buildProcessor?.canAccess() ?: true
    override fun canUpdate() = buildProcessor?.canUpdate() ?: true
}
