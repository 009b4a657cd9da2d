/*
 * Wraps a CommandQuickFix for REST output: message and buttonMessage are read from it, and summary
 * is a writable value typed by T.
 */
package jetbrains.youtrack.commands.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.Nullable
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class ParsedCommandQuickFix<T>(
        @JsonIgnore val commandQuickFix: CommandQuickFix? = null
) : SingletonEntity() {
    open val message: String? by readOnlyDelegate { commandQuickFix?.message }
    open val buttonMessage: String? by readOnlyDelegate { commandQuickFix?.buttonMessage }
    /**
     * Nothing here derives summary from commandQuickFix, so it has to be assigned separately.
     */
    open var summary: T? by Nullable(PropertyMetaData<ParsedCommandQuickFix<T>, T>())
}
