/*
 * Spring configuration that registers JSON serializers turning hub-to-hub import entities (the
 * migration, its phase, entity conflicts, their resolutions, entity info and counters) into REST
 * DTOs. The migration serializer wraps the migration in an ImportPhase view for its phase field
 * and calls counters() for its counters field. The conflict serializer asks the lazily looked-up
 * DAO container for each conflict's API type. The companion's toInfo converts incoming InfoJSON
 * back into an Info, and counters() runs counters serialization on the migration's remote job
 * executor.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.hub2hub.dnq.XdConflictResolution
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dto.ConflictJSON
import jetbrains.jetpass.hub2hub.dto.CountersJSON
import jetbrains.jetpass.hub2hub.dto.ImportJSON
import jetbrains.jetpass.hub2hub.dto.ImportPhaseJSON
import jetbrains.jetpass.hub2hub.dto.InfoJSON
import jetbrains.jetpass.hub2hub.dto.ResolutionJSON
import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ImportSerializers {
    /**
     * Resolved from the Spring context through a delegate rather than injected, and used by the
     * conflict serializer to translate a stored entity type into its API type name.
     */
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean(null, false)

    @Bean open fun hubImportSerializer(): JSONSerializer<XdHubMigration, ImportJSON> = JSONSerializer(XdHubMigration::class.java, ImportJSON::class.java).apply {
        map(ImportJSON::setId, true) { id }
        map(ImportJSON::setServiceName) { fromUrl }
        map(ImportJSON::setUrl) { toUrl }
        map(ImportJSON::setRemoteToken) { password }
        map(ImportJSON::setStatus) { status }
        // A new ImportPhase is built per serialization, so the phase fields reflect the
        // migration's state at that moment.
        mapScalar(ImportJSON::setPhase) { ImportSerializers.ImportPhase(this) }
        // The counters field can receive null, because counters() returns null whenever conflicts
        // cannot yet be fetched.
        mapVector(ImportJSON::setCounters) { counters(this, it) }
    }

    @Bean open fun hubImportPhaseSerializer(): JSONSerializer<ImportSerializers.ImportPhase, ImportPhaseJSON> = JSONSerializer(ImportSerializers.ImportPhase::class.java, ImportPhaseJSON::class.java).apply {
        map(ImportPhaseJSON::setName, true) { name }
        map(ImportPhaseJSON::setMessage, true) { message }
        map(ImportPhaseJSON::setProgress, true) { progress }
    }

    @Bean open fun hubImportConflictSerializer(): JSONSerializer<XdEntityConflict, ConflictJSON> = JSONSerializer(XdEntityConflict::class.java, ConflictJSON::class.java).apply {
        map(ConflictJSON::setId, true) { xdId }
        map(ConflictJSON::setType, true) { daoContainer.getAPIType(entityType) }
        mapScalar(ConflictJSON::setRemote) { remoteEntityInfo }
        mapScalar(ConflictJSON::setLocal) { localEntityInfo }
        mapScalar(ConflictJSON::setResolution, true) { resolution }
        // The safe call leaves the message null for a conflict that has no resolution yet.
        mapScalar(ConflictJSON::setMessage, true) { resolution?.message }
    }

    @Bean open fun hubImportInfoSerializer(): JSONSerializer<Info, InfoJSON> = JSONSerializer(Info::class.java, InfoJSON::class.java).apply {
        map(InfoJSON::setId, true) { id }
        map(InfoJSON::setKey, true) { key }
        map(InfoJSON::setName, true) { name }
        map(InfoJSON::setLogin, true) { login }
        map(InfoJSON::setUrl, true) { url }
        map(InfoJSON::setEmail, true) { email }
        map(InfoJSON::setJabber, true) { jabber }
        map(InfoJSON::setBanned, true) { banned }
    }

    @Bean open fun hubImportConflictResolutionSerializer(): JSONSerializer<XdConflictResolution, ResolutionJSON> = JSONSerializer(XdConflictResolution::class.java, ResolutionJSON::class.java).apply {
        // The resolution type's string form is lowercased, so a type printing as ABC is sent as
        // abc.
        map(ResolutionJSON::setType, true) { resolutionType.toString().toLowerCase() }
        // Stored property overrides are rebuilt into an Info so they serialize in the same shape
        // as entity info.
        mapScalar(ResolutionJSON::setPropertyOverrides, true) { Info.fromEntityProperties(propertyOverrides) }
    }

    /**
     * Every counter field is mapped to a null-producing lambda over the state-free ImportCounters;
     * counters() is what feeds instances into this serializer.
     */
    @Bean open fun hubImportCountersSerializer(): JSONSerializer<ImportSerializers.ImportCounters, CountersJSON> = JSONSerializer(ImportSerializers.ImportCounters::class.java, CountersJSON::class.java).apply {
        map(CountersJSON::setImportedUsers) { null }
        map(CountersJSON::setConflictUsers) { null }
        map(CountersJSON::setImportedGroups) { null }
        map(CountersJSON::setConflictGroups) { null }
        map(CountersJSON::setImportedTeams) { null }
        map(CountersJSON::setConflictTeams) { null }
    }

    /**
     * Each property reads through to the wrapped migration on every access, so nothing is cached.
     */
    class ImportPhase(val  migration: XdHubMigration) {
        val name: String
            get() = migration.stateName

        val message: String?
            get() = migration.message

        val progress: Int
            get() = migration.phaseProgress
    }

    class ImportCounters {
    }

    companion object {
        /**
         * Reverses the info serializer by copying each field from the DTO into a new Info; the
         * banned flag is read through isBanned. A null DTO yields null.
         */
        @JvmStatic
        fun toInfo(json: InfoJSON?): Info? {
            if (json == null) {
                return null
            }
            return Info().apply {
                id = json.id
                key = json.key
                name = json.name
                login = json.login
                url = json.url
                email = json.email
                jabber = json.jabber
                banned = json.isBanned
            }
        }

        // Counters are only available once conflicts can be fetched; they are built on the remote job executor.
        @JvmStatic
        fun counters(migration: XdHubMigration?, fieldQuery: FieldQuery): CountersJSON? {
            // takeIf yields null for a null migration or one whose conflicts are not available
            // yet, which skips the block and falls through to return null.
            migration?.takeIf { it.canGetConflicts() }?.let {
                // Serialization runs inside the remote job executor, and the result is cast to
                // CountersJSON, which throws ClassCastException if asJSON produces any other type.
                return migration.remoteJobExecutor.execute { ImportSerializers.ImportCounters().asJSON<Any>(fieldQuery) as CountersJSON }
            }
            return null
        }
    }
}
