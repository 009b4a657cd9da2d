/*
 * Localizes the display names of the guest and root users when the locale changes, as a
 * Spring-managed translator. UserService is injected by Spring and is used to find both users.
 */
package jetbrains.charisma.service

import java.util.Locale

import jetbrains.youtrack.api.l10n.BaseTranslator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class BoundUsersTranslator : BaseTranslator(), ITranslator {

    /**
     * Injected by Spring; reading it before injection throws UninitializedPropertyAccessException.
     */
    @Autowired
    lateinit var userService : UserService

    /**
     * fromLocale is not used. The guest is always renamed to the target-locale text. Each user is
     * skipped when the service returns null for it.
     */
    override fun toLocale(fromLocale: Locale, locale: Locale) {
        val guest = userService.checkGuest()
        if (guest != null) {
            val guestName = guest.toXd<XdUser>()

            guestName.fullName = getInLocale("youtrack.user.guest.name", locale)
        }
        val root = userService.getRoot()
        if (root != null) {
            val rootName = root.toXd<XdUser>()

            // only rename root while it still carries the default server-locale name
            if (localizer.localizedMsgInServerLocale("youtrack.user.root.name") == rootName.fullName) {
                rootName.fullName = getInLocale("youtrack.user.root.name", locale)
            }
        }
    }

    override fun getOrdinal(): Int {
        return 50
    }
}
