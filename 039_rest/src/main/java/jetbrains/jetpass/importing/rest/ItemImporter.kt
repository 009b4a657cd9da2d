/*
 * Imports a batch of JSON items through the DAO in one transaction and returns a report listing
 * the resulting items. Subclasses turn each JSON into an ImportCommand, using a context that
 * initContext builds once per batch. importAll then runs every command inside legacyTransactional,
 * flushes, and collects each command's item. Permission cache updates, and event listening when
 * import audit is disabled, are paused for the run and resumed in a finally block.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.event.EventListener
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.importing.dto.json.ImportReportJSON
import jetbrains.jetpass.importing.dto.json.ItemJSON
import jetbrains.jetpass.importing.dto.json.MessageJSON
import jetbrains.jetpass.importing.dto.json.MessageType
import jetbrains.jetpass.oauth2.rest.security.SecurityContext
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

abstract class ItemImporter<I: IdItem, J : I, XD : XdUUIDObject, D: JetPassMutableDAO<I, XD>, C: ItemImporter.Context>
    internal constructor(
        val securityContext: SecurityContext,
        protected val dao: D
    ) {
    private val jetPass : JetPassMainApp by bean(null, false)
    // Optional, as the service's start takes them: without them there is nothing to pause or save.
    private val permissionCacheUpdater : PermissionCacheUpdater? get() = SpringUtils.findBean(PermissionCacheUpdater::class.java, null)
    /**
     * A custom getter, so the bean is looked up again on every access rather than stored.
     */
    private val eventListener : JetPassEventListener? get() = SpringUtils.findBean(JetPassEventListener::class.java, null)
    protected val service : Service = securityContext.clientService
    protected val serviceJson : ServiceJSON = ServiceJSON().apply {
        id = service.id
    }
    /**
     * Read once when the importer is built, so a later change to the flag does not affect this
     * instance.
     */
    private val disableEvents : Boolean = jetPass.isImportAuditDisabled

    fun importAll(items : Iterable<J>) : ImportReportJSON {
        var importedList : List<ItemJSON>
        try {
            permissionCacheUpdater?.suspend()
            if (disableEvents) {
                EventListener.suspend()
            }
            val context = initContext()
            // All commands are built eagerly before the transaction opens, so an exception from
            // importOne stops the import before any command executes.
            val commands = items.map(fun(json : J) = importOne(json, context))
            importedList = legacyTransactional {
                commands.forEach { it.execute(dao) }
                // Items are collected only after the flush.
                it.flush()
                commands.map { it.item }
            }
        } finally {
            permissionCacheUpdater?.resume()
            if (disableEvents) {
                EventListener.resume()
            }
        }
        // Skipped when an exception escapes above, since it sits outside the finally block.
        eventListener?.forceChangesSave()

        val json = ImportReportJSON()
        json.items = importedList
        return json
    }

    abstract fun importOne(json : J, context: C) : ImportCommand<I, XD>

    /**
     * Called once per importAll, before any importOne, and the same context is passed to every
     * item.
     */
    abstract fun initContext() : C

    interface Context

    companion object {
        fun error(message : String?) : MessageJSON {
            val json = MessageJSON()
            json.type = MessageType.ERROR
            json.value = message
            return json
        }

        fun warn(message : String?) : MessageJSON {
            val json = MessageJSON()
            json.type = MessageType.WARNING
            json.value = message
            return json
        }

        fun info(message : String?) : MessageJSON {
            val json = MessageJSON()
            json.type = MessageType.INFO
            json.value = message
            return json
        }
    }
}
