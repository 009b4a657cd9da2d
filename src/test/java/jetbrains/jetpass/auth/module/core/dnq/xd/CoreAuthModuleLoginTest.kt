/*
 * Gives each test a fresh transient entity store over a temporary folder and closes it afterwards,
 * then calls the core auth module's authentication handler with username and password credentials.
 * Setup has a fixed order: open the store, scan for model classes, initialise metadata for the
 * scanned hierarchy, then initialise the model.
 */
package jetbrains.jetpass.auth.module.core.dnq.xd

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.initXdHubModel
import kotlinx.dnq.XdModel
import kotlinx.dnq.util.initMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** A user registers with the service's own module and logs in with a password, over a temporary Xodus store. */
class CoreAuthModuleLoginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var store: TransientEntityStoreImpl

    @Before
    fun openStore() {
        store = TransientEntityStoreImpl(PersistentEntityStores.newInstance(tmp.newFolder()), null)
        // Scanning the code location that holds XdUser fills XdModel.hierarchy, which initMetaData
        // reads on the next line.
        XdModel.scanURLs("classes", arrayOf(XdUser::class.java.protectionDomain.codeSource.location))
        initMetaData(XdModel.hierarchy, store)
        initXdHubModel()
    }

    @After
    fun closeStore() = store.close()

    @Test
    fun registeredUserLogsInWithTheirPasswordOnly() {
        val context = LoginContext.Basic("127.0.0.1", "test", null)
        // Registration runs in its own transaction, so the user is committed before the login
        // attempts run in a second one.
        val uuid = store.transactional { XdUser.register("Jane Roe", "jane@example.com", "jane", "s3cret", context).uuid }
        store.transactional {
            val handler = XdCoreAuthModule.instance.authenticationHandler
            // The login is given in upper case and still matches the lowercase login it was
            // registered with, so the lookup ignores case.
            val details = handler.authenticate(UsernamePasswordCredentials("JANE", "s3cret", context))!!
            assertEquals(uuid, details.id)
            assertEquals("Hub", details.authModuleName)

            val wrong = assertThrows(AuthenticationException::class.java) {
                handler.authenticate(UsernamePasswordCredentials("jane", "secret", context))
            }
            // A known login with a wrong password throws, and the exception carries the module's
            // invalid-credentials code.
            assertEquals(XdCoreAuthModule.INVALID_CREDENTIALS, wrong.code)
            // An unknown login yields null instead of an exception.
            assertNull(handler.authenticate(UsernamePasswordCredentials("joe", "s3cret", context)))
            // This login differs from the existing one only by case, so registration fails as not
            // unique.
            assertThrows(NotUniqueFieldException::class.java) { XdUser.register(null, null, "Jane", "other", context) }
        }
    }
}
