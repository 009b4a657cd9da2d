/*
 * Wraps a migration in a new ImportSerializers.ImportPhase on every call, passing the migration as
 * its constructor argument.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.XdHubMigration

internal object ImportPhaseFactory : (XdHubMigration) -> ImportSerializers.ImportPhase by ({ r: XdHubMigration -> with(r) { ImportSerializers.ImportPhase(this) } })
