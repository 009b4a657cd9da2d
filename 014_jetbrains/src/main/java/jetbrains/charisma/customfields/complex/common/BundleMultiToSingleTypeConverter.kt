package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.firstOrNull

open class BundleMultiToSingleTypeConverter : MultiToSingleTypeConverter() {
    override fun convertDefaultValues(prototype: XdCustomFieldPrototype) {
        val defaults = prototype.defaults as XdBundleCustomFieldDefaults
        leaveOneElement(defaults.defaultValues)

        // Each project-level instance keeps its own defaults, so each is trimmed too.
        prototype.instances.asIterable().forEach { instance ->
            leaveOneElement(
                    (instance as XdBundleProjectCustomField).defaultFieldValues
            )
        }
    }

    /**
     * Keeps only the first element; an empty query is left as it is.
     */
    private fun leaveOneElement(elements: XdMutableQuery<XdField>) {
        elements.firstOrNull()?.let { value ->
            elements.clear()
            elements.add(value)
        }
    }
}
