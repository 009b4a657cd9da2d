/*
 * Internal property reference to the persistence User.ringId, typed as KProperty1 with a nullable
 * String.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.user.User
import kotlin.reflect.KProperty1

internal val userRingIdProperty: KProperty1<User, String?> = User::ringId
