/*
 * Renames built-in user groups from their names in one locale to their names in another during a
 * locale switch. toLocale first sets a status message and then handles the all-users group. If
 * that group cannot be renamed, it throws a localized exception and stops. It then handles the
 * new-users and reporters groups, where a failed rename only leaves a log entry. Every name is
 * read through the overridden getInLocale, which falls back to the default message when a lookup
 * throws NullPointerException.
 */
package jetbrains.youtrack.localization.translators

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.l10n.BaseTranslator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class BoundGroupsTranslator : BaseTranslator(), ITranslator {

    companion object : KLogging()

    override fun toLocale(fromLocale: Locale, locale: Locale) {
        localizationService.setTranslationStatus("Processing groups.")
        /**
         * The all-users group goes first so that a name clash aborts the switch before any other
         * group is changed.
         */
        if (!tryFindAndRename("youtrack.group.all_users_name",
                        "youtrack.group.all_users_description",
                        fromLocale, locale, true)) {
            throw LocalizedLogicException(LocalizationObject("BoundGroupsTranslator.Cannot_rename_default_All_Users_group"))
        }

        tryFindAndRename("youtrack.group.new_users_name",
                "youtrack.group.new_users_description",
                fromLocale, locale, false)

        tryFindAndRename("youtrack.group.reporters_name",
                "youtrack.group.reporters_description",
                fromLocale, locale, false)
    }

    /**
     * Returns false only when some other group already holds the target name; skipping because
     * nothing needs renaming still counts as success.
     */
    protected fun tryFindAndRename(groupLocalizationId: String, groupDescriptionLocalizationId: String,
                                   fromLocale: Locale, locale: Locale, allUsers: Boolean): Boolean {
        val groupName = getInLocale(groupLocalizationId, locale)
        // Skips when the name is the same in both locales, or when the all-users group already has
        // the target name; in both cases it logs at info level and returns true.
        if (getLocalizer().getMsgInLocale(groupLocalizationId, fromLocale) != groupName && xdAllUsersGroup.name != groupName) {
            if (XdUserGroup.filter { it.name eq groupName }.firstOrNull() != null) {
                logger.error { "Cannot rename group.Because group with name '$groupName' already exists." }
                return false
            }
            // The all-users group is reached directly through xdAllUsersGroup and keeps its
            // description. Other groups are matched by their fromLocale name, and every match gets
            // the new name and translated description.
            if (allUsers) {
                xdAllUsersGroup.name = groupName
            } else {
                XdUserGroup.filter { it.name eq getInLocale(groupLocalizationId, fromLocale) }.asSequence().forEach {
                    val translatedGroupDescription = getInLocale(groupDescriptionLocalizationId, locale)
                    it.name = groupName
                    it.description = translatedGroupDescription
                }
            }
        } else {
            logger.info { "Name for group $groupName was the same as current. Skipping." }
        }
        return true
    }

    override fun getOrdinal() = 50

    // Falls back to the default message when the locale has no translation
    override fun getInLocale(id: String, locale: Locale): String {
        try {
            return super.getInLocale(id, locale)
        } catch (e: NullPointerException) {
            return getLocalizer().getDefaultMsg(id)
        }
    }
}
