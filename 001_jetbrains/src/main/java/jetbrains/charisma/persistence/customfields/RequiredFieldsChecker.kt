/*
 * Contract for checking an issue's required fields when it is reported.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.youtrack.persistent.XdIssue

interface RequiredFieldsChecker {

    fun checkRequiredFieldsOnReport(issue: XdIssue)
}
