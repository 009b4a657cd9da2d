package jetbrains.charisma.persistence.user

import jetbrains.charisma.TrackerWebApp
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.imports.api.findOrCreate
import jetbrains.youtrack.persistent.XdUser
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test

/** A user the import API creates is registered once: one user with one search request (its saved searches). */
class UserRegistrationTest {
    companion object {
        @ClassRule @JvmField val app = TrackerWebApp()
    }

    @Test
    fun anImportedUserIsRegisteredOnce() {
        app.inStore { XdUser.findOrCreate("jreg", "jreg@example.com", "Jo Reg", false, null) }
        assertEquals(1 to 1, app.inStore {
            val user = UserImpl.findUser("jreg")!!
            QueryOperations.query(null, "User", PropertyEqual("login", "jreg")).count() to
                    QueryOperations.query(null, "SearchRequest", LinkEqual("owner", user)).count()
        })
    }
}
