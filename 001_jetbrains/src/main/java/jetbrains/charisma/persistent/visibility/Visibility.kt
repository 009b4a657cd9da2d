package jetbrains.charisma.persistent.visibility

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.nullableDelegate

/**
 * Who may see an issue, comment or attachment: the permitted groups and users. Both empty means
 * the item is visible to everyone who can see its project.
 */
open class Visibility : DelegateProvider<Visibility>() {
    var permittedGroups by nullableDelegate<List<UserGroup>>()
    var permittedUsers by nullableDelegate<List<User>>()

    /**
     * Made of the ids of the permitted groups and users, so that two visibilities with the same
     * content share an id.
     */
    override val id: String
        get() = (permittedGroups.orEmpty().map { it.id } + permittedUsers.orEmpty().map { it.id }).joinToString(",")

    /**
     * True when no group and no user is named, that is the item is not restricted.
     */
    @get:JsonIgnore
    val isUnlimited: Boolean
        get() = permittedGroups.isNullOrEmpty() && permittedUsers.isNullOrEmpty()
}
