/*
 * Holds a project version matched while parsing a command, together with its bundle and the offset
 * where the match began. It builds the ProjectVersionCommandExecutor that applies that version to
 * an issue.
 */
package jetbrains.charisma.customfields.complex.version.parser

import jetbrains.charisma.customfields.complex.common.parser.BundleCustomFieldValue
import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.parser.XdComplexCommandExecutor
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.api.commands.PredefinedCommandType

class ProjectVersionFieldValue(version: XdProjectVersion,
                               bundle: XdFieldBundle<*>,
                               matchingStart: Int) : BundleCustomFieldValue<XdProjectVersion>(version, bundle, matchingStart, singleVersionFieldType) {
    /**
     * The executor receives the matched version as the value to apply and this object as its
     * filter creator, so both come from the same parsed match.
     */
    override fun createCommandExecutor(field: CategorizedCustomField, commandType: PredefinedCommandType?): XdComplexCommandExecutor<XdProjectVersion> =
            ProjectVersionCommandExecutor(field, commandType, fieldValue, this)
}
