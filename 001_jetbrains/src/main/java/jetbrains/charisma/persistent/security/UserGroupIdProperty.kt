/*
 * Internal property reference to UserGroup.id, typed as KProperty1 with a nullable String.
 */
package jetbrains.charisma.persistent.security

import kotlin.reflect.KProperty1

internal val userGroupIdProperty: KProperty1<UserGroup, String?> = UserGroup::id
