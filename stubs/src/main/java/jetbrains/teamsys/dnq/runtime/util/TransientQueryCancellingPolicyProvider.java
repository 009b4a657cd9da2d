// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.util;

import jetbrains.exodus.entitystore.QueryCancellingPolicy;

/**
 * Tells which cancelling policy the queries of a session that starts now get (e.g. a time limit
 * for the current request), or null for none. The transient store asks it at each session start.
 */
public interface TransientQueryCancellingPolicyProvider {
  QueryCancellingPolicy getQueryCancellingPolicy();
}
