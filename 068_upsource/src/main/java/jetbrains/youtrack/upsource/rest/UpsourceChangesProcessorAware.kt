/*
 * Lets generic changes-processor code recognise Upsource processors. Callers use match to pick
 * XdUpsourceChangesProcessor instances, then wrap to turn such a processor's stored entity into an
 * UpsourceChangesProcessor REST object.
 */
package jetbrains.youtrack.upsource.rest

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import org.springframework.stereotype.Component

@Component
class UpsourceChangesProcessorAware() : ChangesProcessorAware {
  override fun wrap(processor: XdVcsChangeProcessor) : UpsourceChangesProcessor {
    // The cast only holds for Upsource processors, so call wrap only after match has returned
    // true.
    return XodusDatabase.wrap(UpsourceChangesProcessor::class.java, processor.entity) as UpsourceChangesProcessor
  }

  override fun match(processor: XdVcsChangeProcessor) : Boolean {
    return processor is XdUpsourceChangesProcessor
  }
}
