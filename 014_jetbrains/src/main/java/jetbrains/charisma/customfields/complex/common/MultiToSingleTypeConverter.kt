package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.CustomFieldConverter
import jetbrains.exodus.query.LinkNotNull
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.query

/**
 * Converts multi-valued custom fields to single-valued ones, in place: the field's defaults and
 * the values of every issue keep only their first element before the type is changed.
 */
abstract class MultiToSingleTypeConverter : CustomFieldConverter() {

    /**
     * Leaves at most one default value in the prototype and in each of its project fields.
     */
    protected abstract fun convertDefaultValues(prototype: XdCustomFieldPrototype)

    override fun unsafeConvert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {
        convertDefaultValues(prototype)
        XdIssue.query(LinkNotNull(prototype.id)).processInBatches("%d issues processed") { issue ->
            val values = prototype.getValues(issue).filterNotNull()
            if (values.size > 1) {
                prototype.setValues(issue, getNewValues(values))
            }
        }
        prototype.changeType(to)
        return prototype
    }

    /**
     * Only the first value is kept.
     */
    override fun getNewValues(values: Iterable<Any>): Iterable<Any> = values.take(1)
}
