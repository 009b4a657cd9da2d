/*
 * REST view of an Upsource server. It maps the stored XdUpsourceServer, tells the VcsServer base
 * which REST and persistent processor classes belong to it, and adds a serviceId setting to the
 * inherited update.
 */
package jetbrains.youtrack.upsource.rest

import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.gaprest.VcsServer
import jetbrains.youtrack.upsource.changes.UpsourceChangesProcessorImpl
import jetbrains.youtrack.upsource.persistence.XdUpsourceServer
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class UpsourceServer() : VcsServer<UpsourceChangesProcessor>() {


  override val xdEntity: XdUpsourceServer
    get() = entity.toXd()

  final override fun changesProcessorClass(): KClass<UpsourceChangesProcessor> {
    return UpsourceChangesProcessor::class
  }

  override fun changesProcessorMpsClass(): KClass<UpsourceChangesProcessorImpl> {
    return UpsourceChangesProcessorImpl::class
  }

  var serviceId by string().filter(VcsServer.securityFilter)

  override fun updateFrom(that: jetbrains.gap.resource.Entity) {
    // Base fields are copied first, then serviceId from the incoming entity.
    super.updateFrom(that)
    apply(that) {
      listOf(UpsourceServer::serviceId)
    }
  }
}
