/*
 * Pluggable step: isAcceptable decides whether postProcess may rewrite an issue field.
 */
package jetbrains.charisma.persistence.customfields

interface IssueCustomFieldPostProcessor {

    fun postProcess(issueCustomField: IssueCustomField) : IssueCustomField

    fun isAcceptable(issueCustomField: IssueCustomField) : Boolean
}
