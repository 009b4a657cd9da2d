/*
 * Internal property reference to UserGroup.ringId, typed as KProperty1 with a nullable String.
 */
package jetbrains.charisma.persistent.security

import kotlin.reflect.KProperty1

internal val userGroupRingIdProperty: KProperty1<UserGroup, String?> = UserGroup::ringId
