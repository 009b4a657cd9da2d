/*
 * Rewrites a bundle-backed field's value across a project's issues and finds which bundles and
 * named elements a prototype uses across projects. The merge handler uses
 * replaceFieldValueInIssues, and getFields builds on getBundles.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.refactoring.RefactoringUtil
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.*
import kotlinx.dnq.query.XdQuery

/**
 * Replaces from with to in each issue of the field's project that holds from, or removes from when
 * to is null.
 */
fun replaceFieldValueInIssues(projectField: XdProjectCustomField, from: XdField, to: XdField?) {
    val prototype = projectField.prototype
    val fieldType = prototype.type as BundleCustomFieldType<*>
    val isMultiValued = prototype.isMultivalue

    // Processes issues in batches of the size given by the refactoring runner
    RefactoringUtil.doUnit("%d issues processed", { amount: Int ->
        var issueProcessed = 0
        // Each call filters again, so issues rewritten by an earlier batch drop out: every branch
        // below removes from, including the hidden-field branch.
        fieldType.filterIssuesByValue(projectField.project.issues.entityIterable, prototype.entity, from.entity)
                .asQuery(XdIssue).take(amount).toList().forEach { issue ->
            issueProcessed++
            if (projectField.isVisibleInIssue(issue)) {
                if (isMultiValued) {
                    // For example, values {A, B} with from A and to B give {B}; to is never added
                    // twice.
                    var newValues = prototype.getValues(issue) - from
                    if (to != null && to !in newValues) {
                        newValues = newValues + to
                    }
                    prototype.setValues(issue, newValues)
                } else {
                    prototype.setValue(issue, to)
                }
            } else {
                prototype.setValue(issue, null)
            }
        }
        // The batch count includes issues where the field is hidden.
        issueProcessed
    }, "")
}

/**
 * Returns the distinct bundles that this prototype's fields are bound to in the given projects,
 * mapping each field through XdBundleProjectCustomField::bundle.
 */
fun XdCustomFieldPrototype.getBundles(projects: XdQuery<XdProject>): XdQuery<XdFieldBundle<*>> =
        projects
            .flatMapDistinct(XdProject::fields)
            .query(XdProjectCustomField::prototype eq this)
            .mapDistinct(XdBundleProjectCustomField::bundle, XdFieldBundle)


/**
 * The result can hold several elements, because each bundle may have its own element named
 * fieldName.
 */
fun XdCustomFieldPrototype.getFields(project: XdQuery<XdProject>, fieldName: String): XdQuery<XdField> =
        getBundles(project).flatMapDistinct(XdFieldBundle<*>::children).query(XdField::name eq fieldName)
