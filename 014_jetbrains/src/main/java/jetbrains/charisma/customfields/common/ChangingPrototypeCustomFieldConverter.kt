/*
 * Replaces a custom field prototype with a new one in two phases. First, within the caller's
 * transaction, unsafeConvert snapshots the old prototype as a removed-prototype record and builds
 * the replacement. It then clones every project-level field onto the replacement, notifies the
 * replace listeners, deletes the old prototype and flushes. Later, a silent job run for the
 * logged-in user calls doConvert to move the remaining references from the snapshot to the new
 * prototype.
 */
package jetbrains.charisma.customfields.common

import jetbrains.exodus.database.transactional
import jetbrains.charisma.customfields.complex.common.CustomFieldReplaceListenersCollection
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import kotlinx.dnq.query.asIterable

abstract class ChangingPrototypeCustomFieldConverter : RefactoringIssueCustomFieldConverter() {

  override fun unsafeConvert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {
    // The snapshot has to exist before prototype.delete() below, because the deferred job moves
    // references from it.
    val fromPrototype = XdRemovedCustomFieldPrototype.new(prototype)
    val toPrototype = getNewPrototype(prototype)

    createProjectCustomFields(prototype, toPrototype)

    val customFieldPrototypeReplaceListeners = ServiceLocator.getBean("customFieldPrototypeReplaceListeners")
            as CustomFieldReplaceListenersCollection
    customFieldPrototypeReplaceListeners.listeners.forEach { it.replace(prototype.entity, toPrototype.entity) }

    prototype.delete()

    // The flush writes the replacement out before the job that refers to toPrototype is queued.
    flush()

    val user = loggedInUser

    userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
        user,
        Runnable { doConvert(fromPrototype, toPrototype) },
        "Convert type",
        toPrototype.entity
    )

    return toPrototype
  }

  protected fun doConvert(fromPrototype: XdAbstractCustomFieldPrototype, toPrototype: XdCustomFieldPrototype) {
    // Move references from fromPrototype to toPrototype
    val store = DnqUtils.getTransientStore()
    // The reference move gets its own transaction because it runs later, inside the job, not in
    // the caller's transaction.
    store.transactional {
      moveRefs(fromPrototype, toPrototype)
    }
  }

  protected fun getNewPrototype(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {

    return XdCustomFieldPrototype.new(prototype.name, to) {
      aliases = prototype.aliases
      autoAttached = prototype.autoAttached
      defaultVisibility = prototype.defaultVisibility
      // getNewDefaults returns its argument unchanged, so defaults are copied only when the old
      // prototype has them. A null leaves the new prototype's defaults as constructed.
      getNewDefaults(prototype.defaults)?.let { defaults = it }
      ordinal = prototype.ordinal
      localizedName = prototype.localizedName
      isPrivate = prototype.isPrivate
    }
  }

  private fun getNewDefaults(defaults: XdCustomFieldDefaults?): XdCustomFieldDefaults? = defaults

  /**
   * For each project instance, the clone handlers see the old and new entities before the old
   * instance is deleted.
   */
  protected fun createProjectCustomFields(fromPrototype: XdCustomFieldPrototype, toPrototype: XdCustomFieldPrototype) {
    fromPrototype.instances.asIterable().forEach { instance ->
      val new = createProjectField(instance, toPrototype)

      val cloneHandlers = ServiceLocator.getBean("customFieldReplaceHandlers") as CustomFieldCloneHandlers
      cloneHandlers.handlers.forEach { it.processReplace(instance.entity, new.entity) }

      instance.delete()
    }
  }

  private fun createProjectField(
      field: XdProjectCustomField,
      toPrototype: XdCustomFieldPrototype
  ): XdProjectCustomField = field.clone(toPrototype)
}
