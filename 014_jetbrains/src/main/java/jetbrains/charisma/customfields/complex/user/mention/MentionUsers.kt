/*
 * Request and response body for mention suggestions: the client supplies issues, and the resource
 * fills in users on the same object.
 */
package jetbrains.charisma.customfields.complex.user.mention

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class MentionUsers : SingletonEntity() {
    open val issues by delegate<Collection<Issue>>()
    open var users by delegate<Collection<User>>()
}
