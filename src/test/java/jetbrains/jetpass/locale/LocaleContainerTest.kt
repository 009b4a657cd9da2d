/*
 * Builds a locale container over a temporary directory that holds one locale folder with a
 * translation file and one folder whose name is not a locale, then checks the locale list, tag
 * lookup and custom translation lookup.
 */
package jetbrains.jetpass.locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Custom languages are the locale folders of the translations directory, next to the predefined ones. */
class LocaleContainerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun customLocalesAndTheirTranslations() {
        File(tmp.newFolder("pt_BR"), "messages.json").writeText("{}")
        tmp.newFolder("not-a-locale")
        val container = LocaleContainer().apply { setCustomLocalesLocation(tmp.root.path) }

        // The not-a-locale folder is left out, and the custom locale follows all the predefined
        // ones.
        assertEquals(PredefinedLocale.values().map { it.lang } + "pt_BR", container.availableLocales.map { it.name }.toList())
        val brazilian = container.fromTag("pt_BR")
        assertEquals("pt" to "BR", brazilian.language to brazilian.region)
        assertEquals(PredefinedLocale.GERMAN, container.fromTag("DE-at"))
        // A tag that matches no locale falls back to the default locale.
        assertEquals(container.default, container.fromTag("xx_YY"))

        assertEquals("{}", container.getCustomTranslation(brazilian, "../messages.json")!!.reader().readText())
        assertNull(container.getCustomTranslation(brazilian, "other.json"))
        assertNull(container.getCustomTranslation(PredefinedLocale.ENGLISH, "messages.json"))
    }
}
