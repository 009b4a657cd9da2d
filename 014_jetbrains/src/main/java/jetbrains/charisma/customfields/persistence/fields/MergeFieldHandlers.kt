package jetbrains.charisma.customfields.persistence.fields

import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Looks up the bean named "mergeFieldHandlers" on every call. The cast fails if that bean has
 * another type.
 */
val mergeFieldHandlers get() = ServiceLocator.getBean("mergeFieldHandlers") as MergeFieldHandlers

/**
 * Every merge handler bean of the context, run in turn when two fields are merged.
 */
@Component
class MergeFieldHandlers {
    @Autowired
    lateinit var handlers: List<MergeFieldHandler>
}
