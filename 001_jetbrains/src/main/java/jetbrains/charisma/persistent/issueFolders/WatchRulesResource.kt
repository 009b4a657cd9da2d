/*
 * Serves the watchRules path as a root sequence resource over the transient entity store. It maps
 * stored WatchRuleImpl entities to WatchRule resources.
 */
package jetbrains.charisma.persistent.issueFolders

import javax.ws.rs.Path
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore

@Path("watchRules")
class WatchRulesResource : XodusRootEntitySequenceResource(
    transientEntityStore,
    WatchRuleImpl::class.java to WatchRule::class.java
)
