/*
 * Before each test, en_US and de_DE roles.properties files are written into a temporary folder as
 * custom translations. The service locator is set to hand out a localizer that reads them, and a
 * fresh store with the role model is opened. The test creates four roles in one transaction,
 * translates from US to German in a second, and reads names and descriptions in a third. This way
 * each step works on committed data.
 */
package jetbrains.youtrack.localization.translators

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.security.RoleImpl
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.mps.internationalization.runtime.MessagesContainer
import jetbrains.springframework.configuration.runtime.IServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.persistent.security.XdRole
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.initMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale

/** Switching the server locale renames the built-in roles whose names are still those of the old locale. */
class BoundRolesTranslatorTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var store: TransientEntityStoreImpl

    @Before
    fun openStore() {
        // Both locales name developer, observer and admin, but only developer has a description,
        // so only a renamed developer role can get one.
        File(tmp.newFolder("en_US"), "roles.properties").writeText("youtrack.role.developer=Developer\n" +
                "youtrack.role.observer=Observer\nyoutrack.role.admin=Admin\nyoutrack.role.developer.description=Writes code\n")
        File(tmp.newFolder("de_DE"), "roles.properties").writeText("youtrack.role.developer=Entwickler\n" +
                "youtrack.role.observer=Beobachter\nyoutrack.role.admin=Verwalter\nyoutrack.role.developer.description=Schreibt Code\n")
        val localizer = YouTrackLocalizer().apply {
            messagesContainer = MessagesContainer().apply { setCustomTranslationsLocation(tmp.root.path) }
        }
        // The proxy gives the localizer for the bean name "localizer" from getBean and
        // getOptionalBean, and null for any other name. beanDefined is true only for that name,
        // and every other method returns null.
        ServiceLocator.init(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IServiceLocator::class.java)) { _, method, args ->
            when (method.name) {
                "getBean", "getOptionalBean" -> if (args[0] == "localizer") localizer else null
                "beanDefined" -> args[0] == "localizer"
                else -> null
            }
        } as IServiceLocator)
        store = TransientEntityStoreImpl(PersistentEntityStores.newInstance(tmp.newFolder("db")), null)
        XdModel.scanURLs("classes", arrayOf(XdRole::class.java.protectionDomain.codeSource.location))
        initMetaData(XdModel.hierarchy, store)
        RoleImpl().run()
    }

    @After
    fun closeStore() = store.close()

    @Test
    fun boundRolesAreRenamedUnlessTheNewNameIsTaken() {
        store.transactional {
            // Worked case. "Developer" is the en_US developer name and "Entwickler" is free, so it
            // is renamed and gets "Schreibt Code". "Observer" would become "Beobachter", which
            // already exists, so it keeps its name. "Beobachter" and "Custom" are no en_US role
            // name and stay as they are, without a description.
            listOf("Developer", "Observer", "Beobachter", "Custom").forEach { XdRole.new { name = it } }
        }
        store.transactional { BoundRolesTranslator().toLocale(Locale.US, Locale.GERMANY) }
        store.transactional {
            val roles = XdRole.all().toList().associate { it.name to it.description }
            assertEquals(mapOf("Entwickler" to "Schreibt Code", "Observer" to null, "Beobachter" to null, "Custom" to null), roles)
        }
    }
}
