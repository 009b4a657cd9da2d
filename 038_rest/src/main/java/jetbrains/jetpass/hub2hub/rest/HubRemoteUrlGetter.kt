/*
 * Returns the hub remote URL of a migration entity, which may be null; the field query parameter
 * is never consulted.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

private object HubRemoteUrlGetter: Function2<XdHubMigration, FieldQuery, String?> {

    override fun invoke(p1: XdHubMigration, p2: FieldQuery): String? {
        return p1.hubRemoteUrl
    }
}
