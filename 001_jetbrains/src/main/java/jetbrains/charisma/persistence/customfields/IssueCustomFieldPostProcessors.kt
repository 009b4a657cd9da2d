package jetbrains.charisma.persistence.customfields

import javax.inject.Inject
import org.springframework.stereotype.Service

@Service
class IssueCustomFieldPostProcessors {

    // Only the first acceptable post-processor is applied; the field is returned unchanged if none accepts it
    fun postProcess(issueCustomField: IssueCustomField) : IssueCustomField {
        return postProcessors.find { it.isAcceptable(issueCustomField) }?.postProcess(issueCustomField) ?: issueCustomField
    }

    /**
     * Order follows the injected collection, so it decides which processor wins when several
     * accept a field.
     */
    private val postProcessors = ArrayList<IssueCustomFieldPostProcessor>()

    @Inject
    fun setPostProcessors(values: Collection<IssueCustomFieldPostProcessor>) {
        // Appends, so a second injection keeps the earlier processors.
        postProcessors.addAll(values)
    }
}
