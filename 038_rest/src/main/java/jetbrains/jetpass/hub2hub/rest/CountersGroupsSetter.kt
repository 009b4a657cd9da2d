/*
 * Writes the group count, which may be null, into the counters DTO through setGroups.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.CountersJSON

internal object CountersGroupsSetter : (CountersJSON, Int?) -> Unit {
    override fun invoke(counters: CountersJSON, groups: Int?) {
        counters.setGroups(groups)
    }
}
