/*
 * Exposes the entries of the SSL key storage as a REST collection under admin/sslKeys. getAll
 * reads the raw entities through KeyStorageImpl and wraps each one as a StorageEntry resource.
 */
package jetbrains.charisma.ssl.keystore

import javax.ws.rs.Path

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.KeyStorageImpl
import jetbrains.youtrack.core.ssl.StorageEntryImpl
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore

@Path("admin/sslKeys")
class SslKeysResource : XodusRootEntitySequenceResource(transientEntityStore,
        StorageEntryImpl::class.java to StorageEntry::class.java) {

    /**
     * Either permission is enough: users who can read application settings, or users who can
     * update a project.
     */
    override fun assertAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
                || loggedInUser.hasPermission(Permission.UPDATE_PROJECT))
    }

    override fun getAll(): Sequence<DatabaseEntity> = entries.asSequence().map { XodusDatabase.wrap(StorageEntry::class.java, it) }

    private
    /**
     * The entries are re-read from keyStorage on each access, so every getAll reflects the current
     * storage contents.
     */
    val entries: Iterable<Entity>
        get() = KeyStorageImpl().getEntries(keyStorage)
}
