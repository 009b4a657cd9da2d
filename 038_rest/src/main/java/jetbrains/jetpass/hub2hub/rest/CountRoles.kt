/*
 * Computes the roles count reported with import counters, as a two-argument function object.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.rest.ImportSerializers.ImportCounters
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

import kotlinx.dnq.query.size

object CountRoles : Function2<ImportCounters, FieldQuery, Int> {
  override fun invoke(counters: ImportCounters, query: FieldQuery): Int {
    // Counts every stored role, ignoring both arguments.
    return XdRole.all().size();
  }
}
