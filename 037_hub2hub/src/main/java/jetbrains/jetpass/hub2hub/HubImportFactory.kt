package jetbrains.jetpass.hub2hub

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.io.File
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** Opens the databases of other services that are imported into this one. */
class HubImportFactory {
    /** The import of the database extracted into the folder at [path]. */
    fun create(path: String): HubImport = HubImport(File(path))
}

/** An imported database, extracted into [databaseFolder]; [init] opens it. */
class HubImport(val databaseFolder: File) {
    /**
     * Opens the database as an entity store read with the service's own model, and gives the
     * executor that runs work against it; closing the executor closes the store.
     */
    fun init(): JobExecutor {
        if (!databaseFolder.isDirectory) {
            throw IllegalStateException("The imported database folder $databaseFolder does not exist")
        }
        val local = SpringStoreContainer.store
        val persistentStore = PersistentEntityStores.newInstance(databaseFolder)
        // A new transient store makes itself the one the static DNQ API works on: the service's
        // own store is made that again, the imported one is only used through its executor.
        val store = try {
            TransientEntityStoreImpl(persistentStore, local.modelMetaData)
        } finally {
            DnqUtils.setTransientStore(local)
        }
        return JobExecutor(store) { store.close() }
    }
}
