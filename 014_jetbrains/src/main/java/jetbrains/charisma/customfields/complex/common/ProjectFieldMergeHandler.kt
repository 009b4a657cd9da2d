/*
 * Keeps bundle-based project custom fields consistent when bundles or their elements are merged or
 * removed. A bundle merge moves fields onto the target bundle. An element merge or removal edits
 * default values first, then field-based condition values, and then the stored values in issues.
 * The issue step runs for each project field on the element's bundle, through
 * replaceFieldValueInIssues.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.MergeFieldHandler
import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.youtrack.core.legacy.flush
import kotlinx.dnq.query.*
import org.springframework.stereotype.Component

@Component
class ProjectFieldMergeHandler : MergeFieldBundleHandler, MergeFieldHandler, RemoveFieldHandler {
    override fun handleBundleMerge(from: XdFieldBundle<*>, to: XdFieldBundle<*>) {
        // Materialized first because the loop changes the queried link
        XdBundleProjectCustomField.query(XdBundleProjectCustomField::bundle eq from).toList().forEach {
            it.bundle = to
        }
    }

    override fun handleFieldMerge(from: XdField, to: XdField) {
        // Read into a list before the loop, because removing from changes which fields match the
        // query.
        XdBundleProjectCustomField.query(XdBundleProjectCustomField::defaultFieldValues.contains(from)).toList().forEach {
            it.defaultFieldValues.remove(from)
            it.defaultFieldValues.add(to)
        }

        // Saves the default-value edits before the condition query runs.
        flush()

        XdFieldBasedCondition.query(XdFieldBasedCondition::values.contains(from)).toList().forEach {
            it.values.remove(from)
            it.values.add(to)
        }

        flush()

        // Filters by from.bundle, so fields in every project that shares the bundle get their
        // issue values replaced.
        XdBundleProjectCustomField.query(XdBundleProjectCustomField::bundle eq from.bundle).toList().forEach { bundleField ->
            replaceFieldValueInIssues(bundleField as XdProjectCustomField, from, to)
        }
    }

    /**
     * Follows the same steps as a merge, but with no replacement, so the value is cleared. Unlike
     * handleFieldMerge, it does not flush between steps.
     */
    override fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>) {
        XdBundleProjectCustomField.query(XdBundleProjectCustomField::defaultFieldValues.contains(field)).toList().forEach {
            it.defaultFieldValues.remove(field)
        }

        XdFieldBasedCondition.query(XdFieldBasedCondition::values.contains(field)).toList().forEach {
            it.values.remove(field)
        }

        XdBundleProjectCustomField.query(XdBundleProjectCustomField::bundle eq bundle).toList().forEach {
            replaceFieldValueInIssues(it, field, null)
        }
    }
}
