/*
 * Spring component that keeps bundle custom field defaults consistent when a bundle element is
 * removed or merged, or when a whole bundle is merged. Each handler queries the defaults that
 * refer to the affected field or bundle and rewrites those references.
 */
package jetbrains.charisma.customfields.defaults

import jetbrains.charisma.customfields.complex.common.MergeFieldBundleHandler
import jetbrains.charisma.customfields.complex.common.XdBundleCustomFieldDefaults
import jetbrains.charisma.customfields.persistence.fields.MergeFieldHandler
import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class DefaultsMergeHandler : MergeFieldBundleHandler, MergeFieldHandler, RemoveFieldHandler {

    override fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>) {
        val type = XdBundleCustomFieldDefaults
        // Only defaults whose default values contain the removed field are visited, and that field
        // is dropped from each.
        for (cfd in type.query(XdBundleCustomFieldDefaults::defaultValues contains field).asIterable()) {
            cfd.defaultValues.remove(field)
        }
    }

    override fun handleBundleMerge(from: XdFieldBundle<*>, to: XdFieldBundle<*>) {
        val type = XdBundleCustomFieldDefaults
        // Every defaults record pointing at the source bundle is redirected to the target, so none
        // is left referring to the merged-away bundle.
        for (cfd in type.query(XdBundleCustomFieldDefaults::bundle eq from).asIterable()) {
            cfd.bundle = to
        }
    }

    override fun handleFieldMerge(from: XdField, to: XdField) {
        val type = XdBundleCustomFieldDefaults
        for (cfd in type.query(XdBundleCustomFieldDefaults::defaultValues contains from).asIterable()) {
            // Within each matching defaults record, the source field is replaced by the target
            // field in the default values.
            cfd.defaultValues.remove(from)
            cfd.defaultValues.add(to)
        }
    }
}
