/*
 * Reads the nullable login from an Info entity, disregarding the FieldQuery argument entirely.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object InfoLoginGetter : (Info, FieldQuery) -> String? by ({ r: Info, _: FieldQuery -> with(r) { login } })
