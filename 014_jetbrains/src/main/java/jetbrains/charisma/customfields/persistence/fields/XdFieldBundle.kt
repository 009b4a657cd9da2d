/*
 * Wraps a persisted bundle of fields. It passes element creation, value sorting and project-usage
 * lookup to the legacy `mpsType`, and it can fold the whole bundle into another field bundle.
 * Merging reads `findElement` and the `children` link on the target bundle.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.mergeFieldBundleHandlers
import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.legacy.flush
import kotlinx.dnq.toXd
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.sortedBy

abstract class XdFieldBundle<out T : XdField>(entity: Entity) : XdBundle<T>(entity) {
    companion object : XdLegacyEntityType<FieldBundleImpl<Entity>, XdFieldBundle<*>>()

    val children by xdLink0_N(XdField::bundle)

    var sorting by xdChild0_1(XdBundleSorting::sortingOpposite)

    /**
     * Child entities ordered by ordinal, left raw so that subclasses can wrap them as their own
     * query type.
     */
    protected val sortedChildren: Iterable<Entity> get() = children.sortedBy(XdField::ordinal).entityIterable

    abstract val sortedElements: XdQuery<T>

    val usagesInProjects: XdQuery<XdBundleProjectCustomField> get() =
        mpsType.getUsagesInProjectFields(entity).asQuery(XdBundleProjectCustomField)

    fun createElement(name: String): T {
        return mpsType.createElement(name, entity).toXd()
    }

    fun sortValues(values: XdQuery<XdField>): XdQuery<XdField> =
        mpsType.sortValues(values.entityIterable, entity).asQuery(XdField)

    open val supportedSortProperties : Collection<XdBundleSortingProperty> get() = listOf(XdBundleSortingProperty.NAME, XdBundleSortingProperty.SEM_VER)

    /**
     * Throws `IllegalArgumentException` unless the target is also a field bundle. Each child moves
     * to the target, and a child whose name already exists there is renamed first.
     */
    override fun mergeTo(bundle: XdBundle<*>): XdFieldBundle<*> {
        if (bundle !is XdFieldBundle<*>) {
            throw IllegalArgumentException("Wrong bundle type")
        }
        // moved fields whose name clashes with a field of the target bundle, mapped to that field
        val fieldsToMerge = HashMap<XdField, XdField>()
        for (field in children.asIterable()) {
            val fieldWithSameName = bundle.findElement(field.name)
            if (fieldWithSameName != null) {
                field.name = bundle.getUniqueNameForElement(field.name)
                // Each renamed field is paired with the same-name target field, so the two can be
                // merged after this bundle is gone.
                fieldsToMerge[field] = fieldWithSameName
            }
            bundle.children.add(field)
        }

        // Handlers run while this bundle still exists. Only afterwards is it deleted and the
        // deletion flushed.
        mergeFieldBundleHandlers.handlers.forEach { it.handleBundleMerge(this, bundle) }

        delete()
        flush()

        for ((key, value) in fieldsToMerge) {
            // Merges the renamed field into its same-name target field, passing a lambda that
            // returns that target field.
            key.merge(value) { value }
        }
        return bundle
    }

    /**
     * Returns a name built from `base` for which this bundle's `findElement` finds nothing.
     */
    private fun getUniqueNameForElement(base: String): String {
        return UniqueNameUtil.generateUniqueName(base, _FunctionTypes._return_P1_E0<Boolean, String> { findElement(it) == null })
    }
}
