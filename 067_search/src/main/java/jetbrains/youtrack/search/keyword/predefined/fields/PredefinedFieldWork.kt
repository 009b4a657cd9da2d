/*
 * Registers the work search field as a Spring service, accepting the listed value kinds, and
 * narrows which command types it matches.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import org.springframework.stereotype.Service

@Service("predefinedFieldWork")
class PredefinedFieldWork : PredefinedField(
        2330,
        "predefined_field.work",
        arrayOf("WORK_ITEM_TYPES", "DATE_TIME", "DATE_PERIOD", "PERIODS"),
        true
) {

    /**
     * Remove commands never match, and every other type defers to the base rule.
     */
    override fun matchesCommandType(commandType: PredefinedCommandType?) =
            if (commandType == PredefinedCommandType.remove) false else super.matchesCommandType(commandType)
}
