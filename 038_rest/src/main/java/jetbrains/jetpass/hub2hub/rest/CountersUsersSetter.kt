/*
 * Writes the user count, which may be null, into the counters DTO through setUsers.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.CountersJSON

internal object CountersUsersSetter : (CountersJSON, Int?) -> Unit {
    override fun invoke(counters: CountersJSON, users: Int?) {
        counters.setUsers(users)
    }
}
