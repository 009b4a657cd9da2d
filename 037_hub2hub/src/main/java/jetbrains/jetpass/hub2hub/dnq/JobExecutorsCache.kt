/*
 * Keeps one initialized JobExecutor per migration uuid, built from the migration's database folder
 * path. Lookups take the read lock, creation takes the write lock, and removal closes the executor
 * it drops.
 */
package jetbrains.jetpass.hub2hub.dnq

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.HubImportFactory
import jetbrains.jetpass.hub2hub.executors.JobExecutor

class JobExecutorsCache(private val hubImportFactory: HubImportFactory) {
    private val id2executor = hashMapOf<String, JobExecutor>()

    private val lock = ReentrantReadWriteLock()

    fun get(migration: XdHubMigration): JobExecutor {
        val (migrationId, path) = legacyTransactional {
            migration.uuid to migration.databaseFolder.path
        }

        // On a miss, create checks again under the write lock through getOrPut, so two callers
        // racing on the same uuid still share a single executor.
        return lock.read {
            id2executor[migrationId]
        } ?: create(migrationId, path)
    }

    fun remove(migration: XdHubMigration) {
        lock.write {
            id2executor.remove(migration.uuid)?.close()
        }
    }

    private fun create(migrationId: String, path: String) =
        lock.write {
            id2executor.getOrPut(migrationId) {
                hubImportFactory.create(path).init()
            }
        }
}
