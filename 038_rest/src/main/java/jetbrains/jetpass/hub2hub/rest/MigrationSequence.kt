/*
 * Wraps an iterable of raw store entities as an XdHubMigration sequence by first turning it into a
 * query typed for that entity.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dao.dnq.api.sequence.EntitySequence
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import kotlinx.dnq.query.asQuery

class MigrationSequence(source: Iterable<Entity>) : EntitySequence<XdHubMigration>(source.asQuery(XdHubMigration))
