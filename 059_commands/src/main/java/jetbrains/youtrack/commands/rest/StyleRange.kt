/*
 * Wraps a Range as a read-only REST entity, deriving its start, length, type and style from it
 * while keeping the range itself out of JSON.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.parser.search.RingQueryAssistApiAdapter
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.mps.webr.htmlComponent.bl.Range
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class StyleRange(@field:JsonIgnore val range: Range? = null) : SingletonEntity() {

    open val start by readOnlyDelegate { range?.start ?: null }

    /**
     * Length is end minus start, so a range from 4 to 9 gives 5; it is null when there is no
     * range.
     */
    open val length by readOnlyDelegate { range?.end?.minus(range.start) }

    open val type by readOnlyDelegate { range?.type }

    open val style by readOnlyDelegate {
        if (range is ICell) {
            RingQueryAssistApiAdapter.toQueryAssistStyle(range.underlineStyle)
        } else ""
    }
}
