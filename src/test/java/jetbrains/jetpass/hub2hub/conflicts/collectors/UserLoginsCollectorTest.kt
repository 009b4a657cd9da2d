/*
 * Opens two temporary entity stores, one for the local and one for the remote database, and fills
 * each through an executors container that runs a block against one store or the other. The model
 * classes are scanned once per test, then the model is initialised on each store while that store
 * is bound to the thread. The login collector then runs against a conflict report, and the test
 * checks which logins are reported, how each is to be resolved, and what details come with a
 * conflict.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.initXdHubModel
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdModel
import kotlinx.dnq.util.initMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Importing another hub's database: users with a login the local hub already has are reported as conflicts. */
class UserLoginsCollectorTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var local: TransientEntityStoreImpl
    private lateinit var remote: TransientEntityStoreImpl

    private fun openStore() = TransientEntityStoreImpl(PersistentEntityStores.newInstance(tmp.newFolder()), null).also {
        initMetaData(XdModel.hierarchy, it)
        val previous = DnqUtils.bindThreadStore(it)
        // initXdHubModel runs while this store is bound to the thread, and the previous binding is
        // restored afterwards, even when setup throws.
        try { initXdHubModel() } finally { DnqUtils.bindThreadStore(previous) }
    }

    @Before
    fun openStores() {
        // Scanning comes before either store is opened, because openStore passes XdModel.hierarchy
        // to initMetaData.
        XdModel.scanURLs("classes", arrayOf(XdUser::class.java.protectionDomain.codeSource.location))
        local = openStore()
        remote = openStore()
    }

    @After
    fun closeStores() {
        local.close()
        remote.close()
    }

    @Test
    fun sameLoginsConflictAndTheLocalGuestIsKept() {
        val context = LoginContext.Basic("127.0.0.1", "test", null)
        val executors = ExecutorsContainer(JobExecutor(local), JobExecutor(remote))
        executors.local {
            XdUser.register("Jane Roe", "jane@example.com", "jane", "s3cret", context)
            XdUser.register(null, null, "ann", "s3cret", context)
            // Both stores get a guest user, whose login the test expects to be reported and
            // skipped.
            XdGuestUser.new()
        }
        executors.remote {
            XdUser.register("Jane Doe", null, "jane", "other", context)
            XdUser.register(null, null, "bob", "s3cret", context)
            XdGuestUser.new()
        }

        val report = ConflictReport(executors)
        executors.local {
            UserLoginsCollector(executors).collect(report)
            // Each conflict is keyed by its only conflict property, written as name=value, and
            // mapped to its resolution type.
            val found = report.conflicts.associate { conflict ->
                conflict.getConflictProps().single().let { "${it.name}=${it.value}" } to conflict.resolution!!.type
            }
            // jane exists on both sides and needs a decision, the guest login is skipped, and ann
            // and bob, each on one side only, are not reported.
            assertEquals(mapOf("login=jane" to ResolutionType.ASK, "login=guest" to ResolutionType.SKIP), found)
            val jane = report.conflicts.first { it.resolution!!.type == ResolutionType.ASK }
            // the local user's details are shown with the conflict
            assertEquals(listOf("Jane Roe", "jane@example.com"),
                    jane.getAdditionalProps().filter { it.name == "visibleName" || it.name == "email" }.map { it.value })
        }
    }
}
