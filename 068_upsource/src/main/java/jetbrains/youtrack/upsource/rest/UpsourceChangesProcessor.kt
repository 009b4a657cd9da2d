/*
 * REST view of an Upsource changes processor. It maps the stored XdUpsourceChangesProcessor,
 * exposes the linked server and three string settings, and copies those settings from an incoming
 * entity on update. Updates are allowed only for users who hold the application-admin update
 * permission.
 */
package jetbrains.youtrack.upsource.rest

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import kotlinx.dnq.toXd

open class UpsourceChangesProcessor() : ChangesProcessor() {


  override val xdEntity: XdUpsourceChangesProcessor
    get() = entity.toXd()

  /**
   * The linked server is wrapped as an UpsourceServer and uses a no-op security filter, unlike the
   * three string settings, which use the changes-processor filter.
   */
  override val server by directed(UpsourceServer::class).filter(noopSecurityFilter())

  var upsourceHubResourceKey by string().filter(ChangesProcessor.securityFilter)

  var upsourceHubResourceId by string().filter(ChangesProcessor.securityFilter)

  var upsourceProjectName by string().filter(ChangesProcessor.securityFilter)

  override fun updateFrom(that: jetbrains.gap.resource.Entity) {
    apply(that) {
      listOf(
              UpsourceChangesProcessor::upsourceHubResourceKey,
              UpsourceChangesProcessor::upsourceHubResourceId,
              UpsourceChangesProcessor::upsourceProjectName
      )
    }
    // Progress is handled by the inherited updateProgress, apart from the three listed properties.
    updateProgress(that)
  }

  override fun canUpdate(): Boolean {
    return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
  }
}
