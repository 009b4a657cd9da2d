/*
 * Visibility variant with no restriction, identified by "unlimited".
 */
package jetbrains.youtrack.commands.rest

class CommandUnlimitedVisibility: CommandVisibility() {
  @Suppress("unused")
  override val id get() = "unlimited"
}
