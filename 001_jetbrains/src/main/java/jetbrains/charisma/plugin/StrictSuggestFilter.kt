/*
 * A feature flag interface that also filters a given iterable of users.
 */
package jetbrains.charisma.plugin

import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.persistent.XdUser

interface StrictSuggestFilter : FeatureFlag {
    fun filterUsers(users: Iterable<XdUser>): Iterable<XdUser>
}
