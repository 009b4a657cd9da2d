/*
 * Exposes the full-text index admin settings as a secured singleton resource. Per-language
 * stemming flags are read from Boolean properties of the entity, and live indexing state comes
 * from textIndexManager. Writes arrive through updateFrom, which applies only the fields the
 * incoming entity provides, in this order: language flags, then suspend or resume, then a reindex
 * trigger. Reading needs ADMIN_READ_APP and updating needs ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.maintenance.textindex

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.maintenance.TextIndexSettingsImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.textIndexManager
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity

open class TextIndexSettings : SingletonDatabaseEntity(), Secured {

    /**
     * The persistent class instance comes from the store's cache, so the entity's store must be a
     * TransientEntityStoreImpl or the cast throws.
     */
    override val mpsClass: TextIndexSettingsImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(TextIndexSettingsImpl::class.java) as TextIndexSettingsImpl

    open val languages: Collection<TextIndexLanguage>
        get() = textIndexLanguages

    open val suspended: Boolean
        get() = textIndexManager.isSuspended

    open val documentsToIndex: Int
        get() = textIndexManager.pendingDocs()

    open val indexingInProgress: Boolean
        get() = textIndexManager.pendingDocs() != 0

    override fun updateFrom(that: Entity) {
        // English entries are skipped because English is always active. Ids missing from
        // languagesMapping give null and are ignored. A flag is written only when it differs from
        // the stored value, and a stored null always counts as different.
        if (that.provides(TextIndexSettings::languages)) {
            (that as TextIndexSettings).languages.filter { it.id != "English" }.forEach { language ->
                val id = languagesMapping[language.id]
                if (id != null && PrimitiveAssociationSemantics.get(entity, id, Boolean::class.java, null) as Boolean? != language.active) {
                    PrimitiveAssociationSemantics.set(entity, id, language.active, Boolean::class.java)
                }
            }
        }
        if (that.provides(TextIndexSettings::suspended)) {
            val suspended = (that as TextIndexSettings).suspended
            // Acts only when the state changes, so resending the current state does nothing.
            if (suspended != textIndexManager.isSuspended) {
                if (suspended) {
                    textIndexManager.suspendIndexing()
                } else {
                    textIndexManager.resumeIndexing()
                }
            }
        }
        // Only a true value starts TextIndexSettingsImpl.init(). Sending false never stops
        // indexing.
        if (that.provides(TextIndexSettings::indexingInProgress) && (that as TextIndexSettings).indexingInProgress) {
            TextIndexSettingsImpl.init()
        }
    }


    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

    @get:JsonIgnore
    val textIndexLanguages: Collection<TextIndexLanguage>
        get() {
            return languagesMapping.entries.map { entry ->
                // English is always active and cannot be switched off
                val disabled = "English" == entry.key
                val active = if (disabled) true else PrimitiveAssociationSemantics.get(entity, entry.value, Boolean::class.java, null) as Boolean?
                val textIndexLanguage = TextIndexLanguage()
                textIndexLanguage.id = entry.key
                textIndexLanguage.disabled = disabled
                textIndexLanguage.active = active != null && active
                textIndexLanguage
            }
        }

    companion object {

        /**
         * Keys are the language ids that clients send and receive. Values are the names of the
         * Boolean properties stored on the entity.
         */
        val languagesMapping = mapOf(
                "English" to "stemEnglish",
                "Français" to "stemFrench",
                "Italiano" to "stemItalian",
                "Русский" to "stemRussian",
                "Nederlands" to "stemDutch",
                "Svenskt" to "stemSwedish",
                "Norske" to "stemNorwegian",
                "ελληνικά" to "stemGreek",
                "Türk" to "stemTurkish",
                "Deutsch" to "stemGerman",
                "Español" to "stemSpanish",
                "Português" to "stemPortuguese",
                "Český" to "stemCzech",
                "Polskie" to "stemPolish",
                "Dansk" to "stemDanish",
                "Suomi" to "stemFinnish",
                "Latvijas" to "stemLatvian",
                "العربية" to "stemArabic",
                "中文" to "stemChinese",
                "日本語" to "stemJapanese",
                "한국어" to "stemKorean")
    }
}
