/*
 * Reads the banned flag from an Info record; the query is unused and null is returned unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

object GetBanned : Function2<Info, FieldQuery, Boolean?> {
  override fun invoke(info: Info, query: FieldQuery): Boolean? {
    return info.banned;
  }
}
