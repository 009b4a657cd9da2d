/*
 * Exposes one parser StyleRange as JSON. The wrapped range is left out of serialization, and each
 * property reads its value from the range on access.
 */
package jetbrains.youtrack.search.rest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.parser.search.RingQueryAssistApiAdapter
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.mps.parser.runtime.base.StyleRange

open class SearchStyleRange(@field:JsonIgnore val range : StyleRange? = null): DelegateProvider<SearchStyleRange>() {
    override val id get() = "range"

    /**
     * Every getter needs range to be set; with the default null, reading any of them throws.
     */
    open val start get() = range!!.startOffset
    open val length get() = range!!.length
    open val style get() = RingQueryAssistApiAdapter.toQueryAssistStyle(range!!.styleClass)
    open val title get() = range!!.title
}
