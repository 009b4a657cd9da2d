/*
 * Gates a user profile on the owner entity in user: it is readable or updatable only when
 * userProfileService grants READ or UPDATE on that entity.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

interface SecuredUserProfile : UserProfile, Secured {
    val user: Entity

    /**
     * An UnsupportedOperationException thrown by action becomes a localized bad-request error, so
     * a write to an immutable profile reaches the client as a bad request.
     */
    fun processChanges(action: () -> Unit) {
        try {
            action()
        } catch (e: UnsupportedOperationException) {
            throw LocalizedBadRequestException("UserProfile.cant_update_immutable_profile")
        }
    }

    override fun canAccess(): Boolean =
            userProfileService.isProfileAccessible(Operation.READ, user)

    override fun canUpdate(): Boolean =
            userProfileService.isProfileAccessible(Operation.UPDATE, user)
}
