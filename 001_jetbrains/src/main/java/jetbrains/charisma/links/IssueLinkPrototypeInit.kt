/*
 * At application start, walks every stored issue link prototype and registers its entity through
 * IssueLinkPrototypeRegisterUtil. Only after that loop does it refresh the injected
 * LinkAssociationsCache.
 */
package jetbrains.charisma.links

import jetbrains.charisma.links.persistent.IssueLinkPrototypeRegisterUtil
import jetbrains.charisma.links.persistent.LinkAssociationsCache
import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.cleanup.issue.BeforeDeleteIssueAppLifecycleListener
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component("issueLinkPrototypeInit")
class IssueLinkPrototypeInit : AppLifecycleListenerAdapter(), BeforeDeleteIssueAppLifecycleListener {
  @Autowired
  private lateinit var linkAssociationsCache: LinkAssociationsCache

  override fun start() {
    for (it in XdIssueLinkPrototype.all().asSequence()) {
      IssueLinkPrototypeRegisterUtil.registerPrototype(it.entity)
    }
    // The refresh runs once, after every prototype has been registered, rather than once per
    // prototype.
    linkAssociationsCache.refresh()
  }
}
