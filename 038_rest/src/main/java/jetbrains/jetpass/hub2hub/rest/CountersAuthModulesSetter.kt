/*
 * Writes the auth module count, which may be null, into the counters DTO through setAuthModules.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.CountersJSON

internal object CountersAuthModulesSetter : (CountersJSON, Int?) -> Unit {
    override fun invoke(counters: CountersJSON, authModules: Int?) {
        counters.setAuthModules(authModules)
    }
}
