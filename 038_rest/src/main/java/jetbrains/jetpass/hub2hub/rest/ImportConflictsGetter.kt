/*
 * Reads a migration's non-default conflicts and wraps the query as an Iterable, ignoring the
 * FieldQuery; it yields null when either the report or its conflicts are null.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import kotlinx.dnq.query.asSequence

internal object ImportConflictsGetter : (XdHubMigration, FieldQuery) -> Iterable<XdEntityConflict>? by ({ r: XdHubMigration, _: FieldQuery -> with(r) { report?.nonDefaultConflicts?.asSequence()?.asIterable() } })
