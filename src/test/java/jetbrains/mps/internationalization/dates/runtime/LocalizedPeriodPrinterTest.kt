/*
 * Writes a custom translation for the en_US locale, serves it through a Localizer, and installs
 * that Localizer as the only bean of a proxy service locator, where LocalizedPeriodPrinter is
 * expected to find it. A Joda PeriodFormatter built on the printer then prints periods in US
 * English.
 */
package jetbrains.mps.internationalization.dates.runtime

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.mps.internationalization.runtime.MessagesContainer
import jetbrains.springframework.configuration.runtime.IServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.joda.time.Period
import org.joda.time.format.PeriodFormatter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale

class LocalizedPeriodPrinterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun positiveFieldsAreJoinedWithCommasAndTheLocalizedAnd() {
        // the messages of the "localizer" bean, as a custom translation of the default locale
        File(tmp.newFolder("en_US"), "dates.properties").writeText("""
            internationalization.dates.and=  and
            internationalization.dates.day={0,choice,1#1 day|1<{0} days}
            internationalization.dates.hour={0,choice,1#1 hour|1<{0} hours}
            internationalization.dates.minute={0,choice,1#1 minute|1<{0} minutes}
            internationalization.dates.millisecond={0} ms
            """.trimIndent())
        val localizer = Localizer().apply {
            messagesContainer = MessagesContainer().apply { setCustomTranslationsLocation(tmp.root.path) }
        }
        // The proxy returns the localizer for its bean name and null or false for any other name
        // or method.
        ServiceLocator.init(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IServiceLocator::class.java)) { _, method, args ->
            when (method.name) {
                "getBean", "getOptionalBean" -> if (args[0] == "localizer") localizer else null
                "beanDefined", "isFake" -> args?.get(0) == "localizer"
                else -> null
            }
        } as IServiceLocator)

        // With a null parser the formatter can only print, which is all this test needs.
        val formatter = PeriodFormatter(LocalizedPeriodPrinter(), null).withLocale(Locale.US)
        // The arguments are years, months, weeks, days, hours, minutes, seconds and millis; the
        // fields are joined with commas, except the last, which is joined by the and message.
        assertEquals("1 day, 2 hours and 3 minutes", formatter.print(Period(0, 0, 0, 1, 2, 3, 0, 0)))
        // The zero hours are skipped, so only two fields remain and no comma appears.
        assertEquals("2 days and 1 minute", formatter.print(Period(0, 0, 0, 2, 0, 1, 0, 0)))
        assertEquals("5 hours", formatter.print(Period.hours(5)))
        // nothing positive: the last field is printed, so the text is never empty
        assertEquals("0 ms", formatter.print(Period.ZERO))
    }
}
