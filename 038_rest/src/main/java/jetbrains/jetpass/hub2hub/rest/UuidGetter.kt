/*
 * Returns the uuid of a migration entity, typed as a non-null String unlike the URL getters, and
 * ignores the field query.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

private object UuidGetter: Function2<XdHubMigration, FieldQuery, String> {
    override fun invoke(p1: XdHubMigration, p2: FieldQuery): String {
        return p1.uuid
    }
}
