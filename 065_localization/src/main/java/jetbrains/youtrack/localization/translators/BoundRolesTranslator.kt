/*
 * Renames the built-in roles and rewrites their descriptions when switching from one locale to
 * another. toLocale walks a fixed map of five role message ids to description ids. For each entry
 * it finds the role by its fromLocale name and gives it the target-locale name and description. A
 * role is left alone when its translated name is already taken.
 */
package jetbrains.youtrack.localization.translators

import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.persistent.security.XdRole
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import mu.KLogging
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class BoundRolesTranslator : ITranslator {
    companion object : KLogging()

    /**
     * Keys are message ids of role names and values are message ids of their descriptions; both
     * are resolved through the localizer in the chosen locale.
     */
    private val roleIdToDescriptionId = mapOf(
            "youtrack.role.admin" to "youtrack.role.admin.description",
            "youtrack.role.developer" to "youtrack.role.developer.description",
            "youtrack.role.reporter" to "youtrack.role.reporter.description",
            "youtrack.role.project_admin" to "youtrack.role.project_admin.description",
            "youtrack.role.observer" to "youtrack.role.observer.description")

    override fun toLocale(fromLocale: Locale, locale: Locale) {
        roleIdToDescriptionId.forEach { roleId, description ->
            val translatedRole = getLocalizer().getMsgInLocale(roleId, locale)
            // Rename only when no role already carries the translated name
            if (XdRole.filter { it.name eq translatedRole }.isEmpty) {
                // Only the first role carrying the source-locale name is renamed. If none matches,
                // a warning is logged and the loop moves on to the next role.
                val boundRole = XdRole.filter { it.name eq getLocalizer().getMsgInLocale(roleId, fromLocale) }.firstOrNull()
                if (boundRole != null) {
                    boundRole.name = translatedRole
                    boundRole.description = getLocalizer().getMsgInLocale(description, locale)
                } else {
                    logger.warn { "Not found role for ${getLocalizer().localizedMsg(roleId)}" }
                }
            }
        }
    }

    override fun getOrdinal() = 50
}
