/*
 * Reads the admin console URL from a hub migration entity, ignoring the field query argument and
 * passing null through unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

private object AdminConsoleUrlGetter: Function2<XdHubMigration, FieldQuery, String?> {
    override fun invoke(p1: XdHubMigration, p2: FieldQuery): String? {
        return p1.adminConsoleUrl
    }
}
