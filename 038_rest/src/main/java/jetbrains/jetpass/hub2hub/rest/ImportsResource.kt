/*
 * Serves hub-to-hub imports over JAX-RS: listing migrations, starting one by uploading a database
 * archive, and acting on a single migration and its conflicts. Control runs from the top-level
 * /imports resource through byID into ImportSubresource, and from there into ImportLinkSubresource
 * for conflicts. byID captures a resolver lambda, so the XdHubMigration is looked up only when a
 * handler runs. Each handler checks the global security object from the DAO container before it
 * does any work. Merge and conflict updates are queued on the migration's local job executor and
 * return without waiting for them.
 */
package jetbrains.jetpass.hub2hub.rest

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path as FilePath
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.InternalServerErrorException
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.security.CreateGlobalSecurity
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.hub2hub.dnq.MigrationException
import jetbrains.jetpass.hub2hub.dnq.XdConflictResolution
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.stateMachine.stateMachine
import jetbrains.jetpass.hub2hub.dto.CountersJSON
import jetbrains.jetpass.hub2hub.dto.ImportJSON
import jetbrains.jetpass.hub2hub.dto.ResolutionJSON
import jetbrains.jetpass.hub2hub.rest.ImportSerializers.Companion.counters
import jetbrains.jetpass.hub2hub.rest.ImportSerializers.Companion.toInfo
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.api.resource.asJSONPage
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.common.ConflictException
import jetbrains.jetpass.rest.common.Transactional
import jetbrains.jetpass.sequence.impl.IterableSequence
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import mu.KLogging
import org.apache.commons.io.IOUtils

/**
 * Spring beans are pulled in through lazy delegates declared at the end of the class, so this
 * resource carries no constructor dependencies.
 */
@Path("/imports")
@OAuth
@Transactional
class ImportsResource {

    @GET
    @Produces("application/json;charset=UTF-8")
    fun getAll(@Context request: HttpServletRequest, @Context info: UriInfo): Response {
        // Permission is checked against global security with a null target, so the check concerns
        // imports in general rather than a single migration.
        if (!security.canRead(null)) {
            throw ForbiddenException("Read import status is forbidden")
        }
        // Any failure while querying migrations becomes a 500. The sequence is paged by
        // asJSONPage, which uses the request's absolute path for its page links.
        val all = try {
            IterableSequence(XdHubMigration.all().asSequence().asIterable())
        } catch (e: Exception) {
            throw InternalServerErrorException("Can't get import", e)
        }
        return Response.ok(all.asJSONPage("imports", info.absolutePath, RequestFieldQuery(request))).build()
    }

    @POST
    @Produces("application/json;charset=UTF-8")
    fun create(@Context request: HttpServletRequest,
               @QueryParam("remoteUrl") remoteUrl: String?,
               @QueryParam("adminConsoleUrl") adminConsoleUrl: String?,
               requestBody: InputStream): ImportJSON {
        if (!security.canCreate()) {
            throw ForbiddenException("Import start is forbidden")
        }

        // Create migration entity
        val migration = legacyTransactional { txn ->
            val transactionId = (DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction)
                .environmentTransaction.highAddress
            try {
                legacyTransactional(isNew = true) {
                    XdHubMigration.create(remoteUrl, adminConsoleUrl)
                }!!.apply {
                    txn.flush()
                    HubEnvironment.setHighAddress(persistentDataEnvironment, transactionId)
                }
            } catch (ex: ConstraintsValidationException) {
                val cause = ex.causes.first() as DataIntegrityViolationException
                throw ConflictException(cause.message.orEmpty(), cause = cause)
            } catch (ex: MigrationException) {
                throw ConflictException(
                    message = ex.message.orEmpty(),
                    errorCode = ex.code,
                    cause = ex
                )
            }
        }!!

        // Here we start accepting database from requestBody
        var tempDatabaseFile: FilePath? = null
        // tempDatabaseFile is declared outside the try so the catch block can remove the file; it
        // stays null if createTempFile itself fails, and then nothing is deleted.
        try {
            val extractedDatabaseFile = Files.createTempFile("hub-database", ".tar.gz")
            tempDatabaseFile = extractedDatabaseFile
            Files.newOutputStream(extractedDatabaseFile).use { os ->
                IOUtils.copy(requestBody, os)
            }
            // Runs in a fresh transaction, separate from the one that created the migration. The
            // state machine receives the path of the uploaded archive, and the migration's JSON is
            // the response body.
            return legacyTransactional(isNew = true) {
                val stateMachine = migration.stateMachine
                stateMachine.archiveUploaded(extractedDatabaseFile)
                migration.asJSON(RequestFieldQuery(request))
            }!!

        } catch (e: Exception) {
            legacyTransactional(isNew = true) {
                migration.stateMachine.cancel()
                migration.delete()
            }
            tempDatabaseFile?.let { Files.deleteIfExists(it) }
            throw InternalServerErrorException("Can't upload database")
        }
    }

    /**
     * The id is not looked up here. The lambda runs when a subresource handler calls
     * resolveEntity, and an unknown id then yields a 404.
     */
    @Path("/{id}")
    fun byID(@PathParam("id") id: String): ImportSubresource {
        return ImportSubresource({
            XdHubMigration.resolve(id) ?: throw NotFoundException("XdHubMigration with id=\"$id\" was not found")
        })
    }

    @OAuth
    @Transactional
    inner class ImportSubresource(val resolveEntity: () -> XdHubMigration) {

        @GET
        @Produces("application/json;charset=UTF-8")
        fun getOne(@Context request: HttpServletRequest): ImportJSON {
            if (!security.canRead(null)) {
                throw ForbiddenException("Read import status is forbidden")
            }
            return resolveEntity().asJSON(RequestFieldQuery(request))
        }

        @DELETE
        @Produces("application/json;charset=UTF-8")
        fun delete(): Response {
            if (!security.canDelete(null)) {
                throw ForbiddenException("Delete import is forbidden")
            }
            // The migration is resolved inside the DAO transaction, so a missing id fails there
            // and nothing is cancelled or deleted.
            daoAction {
                daoContainer.daoTransaction(true) {
                    val migration = resolveEntity()
                    migration.stateMachine.cancel()
                    migration.delete()
                }
            }
            return Response.ok().build()
        }

        @GET
        @Path("/counters")
        @Produces("application/json;charset=UTF-8")
        fun getCounters(@Context request: HttpServletRequest): CountersJSON? {
            if (!security.canRead(null)) {
                throw ForbiddenException("Read import status is forbidden")
            }
            // Counters are built inside a transaction because resolving the entity and reading its
            // data both need one.
            return legacyTransactional {
                ImportSerializers.counters(resolveEntity(), RequestFieldQuery(request))
            }
        }

        @POST
        @Path("/merge")
        @Produces("application/json;charset=UTF-8")
        fun merge() {
            if (!security.canCreate()) {
                throw ForbiddenException("Import merge is forbidden")
            }
            val hubMigration = resolveEntity();
            hubMigration.localJobExecutor.execute {
                // Runs on the migration's executor: the state machine is told the conflicts are
                // resolved, and then the current transient session is flushed.
                hubMigration.stateMachine.resolved()
                DnqUtils.getCurrentTransientSession().flush()
            }
        }

        @Path("/conflicts")
        fun getConflictsSubresource() = ImportLinkSubresource()

        @OAuth
        @Transactional
        inner class ImportLinkSubresource {

            private fun XdHubMigration.getConflicts(): XdQuery<XdEntityConflict> {
                // A migration with no report yields an empty query, so listing returns an empty
                // page and a lookup by id gives a 404 rather than an error.
                return report?.nonDefaultConflicts ?: emptyQuery(XdEntityConflict)
            }

            private fun XdHubMigration.findConflict(conflictId: String): XdEntityConflict {
                // Conflicts are matched by uuid; a conflict that exists but is not in
                // nonDefaultConflicts also ends in a 404.
                return getConflicts().firstOrNull(XdEntityConflict::uuid eq conflictId)
                    ?: throw NotFoundException("Cannot find conflict with id=\"$conflictId\"")
            }

            @GET
            @Produces("application/json;charset=UTF-8")
            fun getElements(@Context request: HttpServletRequest, @Context info: UriInfo): Response {
                if (!security.canRead(null)) {
                    throw ForbiddenException("Read import status is forbidden")
                }
                val conflicts = ConflictsSequence(resolveEntity().getConflicts())
                // jetPass.defaultTop is passed into RequestFieldQuery along with the request, so
                // the listing is paged with that default.
                return Response.ok(conflicts.asJSONPage(
                    "conflicts",
                    info.absolutePath,
                    RequestFieldQuery(request, jetPass.defaultTop)
                )).build()
            }

            @GET
            @Path("/{conflictId}")
            @Produces("application/json;charset=UTF-8")
            fun getElement(@PathParam("conflictId") conflictId: String,
                           @Context request: HttpServletRequest): Response {
                if (!security.canRead(null)) {
                    throw ForbiddenException("Read import status is forbidden")
                }
                return Response.ok(resolveEntity().findConflict(conflictId).asJSON(RequestFieldQuery(request))).build()
            }

            @POST
            @Path("/{conflictId}/update")
            @Produces("application/json;charset=UTF-8")
            fun update(@PathParam("conflictId") conflictId: String, body: ResolutionJSON): Response {
                if (!security.canCreate()) {
                    throw ForbiddenException("Conflict resolution is forbidden")
                }
                val hubMigration = resolveEntity()
                val entityConflict = hubMigration.findConflict(conflictId)
                // The current user id is read here on the request and captured by the queued job,
                // which passes it to validate.
                val currentUserId = OAuthResourceFilter.securityContext?.authorityHolder?.id

                // The conflict is looked up before queueing, so a bad conflictId gives a 404. The
                // caller receives 202 Accepted whatever the job later does.
                hubMigration.localJobExecutor.execute {
                    val type = ResolutionType.fromString(body.type)
                    // Creates a resolution linked to the conflict when none exists. A change of
                    // type clears the existing overrides, and overrides sent in the body then
                    // replace them. Example: a resolution of type A with overrides, updated with
                    // type B and no overrides, ends as type B with no overrides; updated with type
                    // A and no overrides, it stays unchanged.
                    val conflictResolution = entityConflict.resolution ?: XdConflictResolution.create(type, false).also {
                        it.conflict = entityConflict
                    }
                    if (conflictResolution.resolutionType != type) {
                        conflictResolution.resolutionType = type
                        conflictResolution.setPropertyOverrides(emptyList())
                    }
                    if (body.propertyOverrides != null) {
                        conflictResolution.setPropertyOverrides(Info.toProperties(ImportSerializers.toInfo(body.propertyOverrides!!)!!))
                    }

                    daoAction {
                        conflictResolution.validate(currentUserId)
                    }
                }
                return Response.accepted().build()
            }

        }

    }

    companion object : KLogging()

    /**
     * Resolved lazily from Spring through SpringUtils.bean on first access.
     */
    val daoContainer: JetPassDAOContainer by SpringUtils.bean(null, false)

    private val jetPass: JetPassMainApp by SpringUtils.bean(null, false)

    val persistentDataEnvironment: Environment by SpringUtils.bean(null, false)

    /**
     * A getter rather than a stored value, so every permission check reads the security object
     * from jetPassSettingsDAO afresh.
     */
    private val security: CreateGlobalSecurity<XdUUIDObject> get() = daoContainer.jetPassSettingsDAO.security
}
