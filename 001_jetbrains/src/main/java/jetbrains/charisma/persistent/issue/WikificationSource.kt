package jetbrains.charisma.persistent.issue

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.pojo.POJO

/**
 * A text to render (wikify) as sent to WikifyResource: the text, whether it is Markdown, and the
 * issue it is rendered for, if any. Setting text replaces the sent text, so the rendered text is
 * what is read and returned afterwards.
 */
open class WikificationSource : DelegateProvider<WikificationSource>() {
    /**
     * A rendering result has no id of its own, and the empty id is kept out of JSON.
     */
    @get:JsonIgnore
    override val id: String get() = ""

    var issue by nullableDelegate<Issue>()

    /**
     * False unless sent as true.
     */
    val usesMarkdown: Boolean
        get() = (this as? POJO)?.map?.get("usesMarkdown") as? Boolean ?: false

    @JsonIgnore
    private var rendered: String? = null

    var text: String?
        get() = rendered ?: (this as? POJO)?.map?.get("text") as? String
        set(value) {
            rendered = value
        }
}
