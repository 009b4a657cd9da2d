package jetbrains.youtrack.integration.gaprest

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

/**
 * Knows the processors of one integration and gives their REST view (one bean per integration).
 */
interface ChangesProcessorAware {
    fun match(processor: XdVcsChangeProcessor): Boolean

    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor
}
