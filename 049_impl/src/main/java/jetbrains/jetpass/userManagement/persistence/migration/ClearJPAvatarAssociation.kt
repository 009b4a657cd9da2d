package jetbrains.jetpass.userManagement.persistence.migration

import org.springframework.stereotype.Component

/**
 * Clears an old association of the avatars ("JPAvatar", [jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar]).
 * The code does not tell which association it was.
 */
@Component
class ClearJPAvatarAssociation : PluggedMigrationImpl() {
    // The avatars of the stores this build makes have no association but the ones of the model, so nothing is cleared.
    override fun apply() = Unit
}
