/*
 * Exposes an integrated server through the entity REST API and lists the processors that read it,
 * each wrapped as T by the class that changesProcessorClass gives. The processor list is queried
 * afresh on each read, by the processors' "server" link to this entity. Subclasses name the
 * processor classes and the persistent entity.
 */
package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl
import jetbrains.youtrack.integration.vcs.VcsServerImpl
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.exodus.query.LinkEqual
import kotlin.reflect.KClass

/**
 * An integrated server in the entity REST API, with the processors of type T that read it.
 */
abstract class VcsServer<T : ChangesProcessor> : MpsDatabaseEntity(), Secured {

    companion object {
        /**
         * Server settings are shown to application admins.
         */
        val securityFilter: (VcsServer<*>, Any?) -> Boolean = { server, _ -> server.canUpdate() }
    }

    override val mpsClass: VcsServerImpl
        get() = DnqUtils.getPersistentClassInstance(entity, "VcsServer")

    /**
     * Kept out of the JSON, so the persistent entity is reached only from code.
     */
    @get:JsonIgnore
    abstract val xdEntity: XdVcsServer

    /**
     * The REST class of the server's processors.
     */
    abstract fun changesProcessorClass(): KClass<T>

    /**
     * The persistent class of the server's processors.
     */
    abstract fun changesProcessorMpsClass(): KClass<out ChangesProcessorImpl>

    /**
     * Goes through securityFilter, which asks canUpdate, so a user who can see the server but
     * lacks ADMIN_UPDATE_APP fails that check for the url.
     */
    var url by string().filter(securityFilter)

    var enabled: Boolean by boolean()

    /**
     * The processors that read this server.
     */
    val changesProcessors: List<T>
        get() = QueryOperations.query(null, "ChangesProcessor", LinkEqual("server", entity))
                .map { XodusDatabase.wrap(changesProcessorClass(), it) }

    /**
     * Only url and enabled are copied from the incoming entity; any other field it carries is left
     * unchanged here.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        apply(that, VcsServer<T>::url)
        apply(that, VcsServer<T>::enabled)
    }

    /**
     * Wider than canUpdate: a project updater may see the server but not change it.
     */
    override fun canAccess(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_READ_APP) || loggedInUser.hasPermission(Permission.UPDATE_PROJECT)

    override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
