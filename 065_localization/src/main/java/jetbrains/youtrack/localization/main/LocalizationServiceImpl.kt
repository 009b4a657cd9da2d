/*
 * Tracks the server locale and applies locale changes on one background daemon thread.
 * changeLocale only records the request; translate, run on the worker for each request, runs the
 * translators and stores the new locale, then updates serverLocale or the error message.
 * targetLocale stays set while any request is queued or running, which is what
 * isTranslationInProgress reports; a counter kept under the instance lock decides when it clears.
 */
package jetbrains.youtrack.localization.main

import java.util.Locale
import java.util.concurrent.Executors

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.LocalizationService

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Keeps the server locale (stored in the application metadata) and switches it: changeLocale runs
 * every ITranslator bean in ascending ordinal order, from the current server locale to the new
 * one, in one transaction in the background, and stores the new locale when all of them succeed.
 * Requests to change the locale are handled one after another.
 */
@Service("localizationController")
class LocalizationServiceImpl : LocalizationService {

    companion object : KLogging()

    /**
     * With no ITranslator beans the list stays empty and a change only stores the new locale.
     */
    @Autowired(required = false)
    var translators: List<ITranslator> = emptyList()

    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Locale change").apply { isDaemon = true }
    }

    @Volatile
    private var serverLocale: Locale? = null

    /**
     * The locale last asked for, while changes are pending.
     */
    @Volatile
    private var targetLocale: Locale? = null

    /**
     * Requests queued or running; read and changed only under this instance's lock, which is why
     * it needs no volatile.
     */
    private var pendingChanges = 0

    @Volatile
    private var translationStatus: String? = null

    @Volatile
    private var translationErrorMessage: String? = null

    override fun init() {
        serverLocale = ApplicationMetaDataImpl.getLocale()
        logger.info { "Server locale is $serverLocale" }
    }

    /**
     * Before init runs, each call reads the locale from the application metadata.
     */
    override fun getServerLocale(): Locale = serverLocale ?: ApplicationMetaDataImpl.getLocale()

    override fun isDefaultLocale(): Boolean = isDefaultLocale(getServerLocale())

    override fun isDefaultLocale(locale: Locale): Boolean = locale == LocaleUtil.DEFAULT_LOCALE

    override fun isTranslationInProgress(): Boolean = targetLocale != null

    override fun getTargetLocale(): Locale? = targetLocale

    override fun setTranslationStatus(translationStatus: String) {
        logger.info { translationStatus }
        this.translationStatus = translationStatus
    }

    override fun getTranslationStatus(): String? = translationStatus

    override fun getTranslationErrorMessage(): String? = translationErrorMessage

    override fun changeLocale(locale: Locale) {
        // Count and target change together under the lock, so a finishing request can't clear
        // targetLocale in between.
        synchronized(this) {
            pendingChanges++
            targetLocale = locale
        }
        worker.execute { translate(locale) }
    }

    private fun translate(locale: Locale) {
        // Read on the worker, so a queued change starts where the previous one ended, e.g. en to
        // de then de to fr, or from the old locale if that one failed.
        val fromLocale = getServerLocale()
        translationErrorMessage = null
        translationStatus = null
        logger.info { "Changing server locale from $fromLocale to $locale" }
        try {
            DnqUtils.getTransientStore().transactional {
                // Translators and the metadata write run in one transaction; if any translator
                // throws, the locale isn't stored and serverLocale keeps its value.
                translators.sortedBy { it.ordinal }.forEach { it.toLocale(fromLocale, locale) }
                val metaData = ServiceLocator.getBean("applicationMetaData") as Entity
                (DnqUtils.getPersistentClassInstance<ApplicationMetaDataImpl>(metaData, "ApplicationMetaData")).setLocale(locale, metaData)
            }
            serverLocale = locale
            logger.info { "Server locale changed to $locale" }
        } catch (e: Exception) {
            logger.error(e) { "Failed to change server locale from $fromLocale to $locale" }
            // An exception without a localized message is shown by its toString.
            translationErrorMessage = e.localizedMessage ?: e.toString()
        } finally {
            translationStatus = null
            // With two requests queued, the first to finish leaves the count at 1, so targetLocale
            // stays set until the second one ends.
            synchronized(this) {
                pendingChanges--
                if (pendingChanges == 0) {
                    targetLocale = null
                }
            }
        }
    }
}
