/*
 * Base for custom field types that hold one plain value per issue instead of a bundle of options.
 * It turns off bundles, multiple values and default values, makes the association hooks no-ops,
 * and routes the list-shaped value API through the single-value getValue and setValue or through
 * SingleValueTypeUtil.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.complex.common.SingleValueTypeUtil
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity

abstract class SimpleCustomFieldType<T : Entity, V> : CustomFieldType<T, V>() {

    override fun isBundleType() = false

    override fun isMultiValue() = false

    override fun permitsDefaultValue() = false

    override fun createAloneCustomField(): BaseField? = null

    override fun registerAssociation(prototype: Entity) {
    }

    override fun unregisterAssocation(prototype: Entity) {
    }

    /**
     * The type name is the simple class name of valueClass, without its package.
     */
    override fun getValueType(): String = valueClass.simpleName

    public override fun addValue(issue: Entity, prototype: Entity, value: Any) {
        SingleValueTypeUtil.addValue(issue, prototype, value)
    }

    public override fun removeValue(issue: Entity, prototype: Entity, value: Any) {
        SingleValueTypeUtil.removeValue(issue, prototype, value)
    }

    /**
     * Only the first element is used: a null or empty iterable passes null to setValue, and extra
     * elements are ignored, so [5, 7] sets 5.
     */
    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>?) {
        @Suppress("UNCHECKED_CAST")
        val value = values?.firstOrNull() as V?
        setValue(issue, prototype, value)
    }

    override fun getValues(issue: Entity, prototype: Entity): Iterable<Any?> {
        // Wraps the single value so callers see a list of zero or one items, with a null value
        // giving an empty list.
        val value = getValue(issue, prototype)
        return if (value != null) listOf(value) else emptyList()
    }

    override fun compare(val1: Any, val2: Any): Int {
        return 0
    }
}
