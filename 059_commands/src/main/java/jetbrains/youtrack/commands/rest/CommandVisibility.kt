/*
 * Abstract base entity shared by the limited and unlimited visibility variants.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.gap.resource.Entity

abstract class CommandVisibility : Entity()
