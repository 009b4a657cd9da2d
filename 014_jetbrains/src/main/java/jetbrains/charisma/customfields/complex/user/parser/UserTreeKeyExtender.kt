/*
 * Gives five predefined user-related fields (star, updated by, commented by, by, voted by) the
 * extra "USER" tree key, so user keywords apply to them. The set is filled in a @PostConstruct
 * method, so getAdditionalTreeKeys relies on init having run first.
 */
package jetbrains.charisma.customfields.complex.user.parser

import javax.annotation.PostConstruct

import jetbrains.charisma.keyword.predefinedFieldBy
import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.keyword.predefinedFieldStar
import jetbrains.charisma.keyword.predefinedFieldUpdatedBy
import jetbrains.charisma.keyword.predefinedFieldVotedBy
import jetbrains.charisma.plugins.FieldTreeKeyExtender
import jetbrains.youtrack.api.parser.IField

import org.springframework.stereotype.Component

@Component
class UserTreeKeyExtender : FieldTreeKeyExtender {

    lateinit var userFields: Set<IField?>

    @PostConstruct
    fun init() {
        userFields = setOf(
                predefinedFieldStar,
                predefinedFieldUpdatedBy,
                predefinedFieldCommentedBy,
                predefinedFieldBy,
                predefinedFieldVotedBy)
    }

    override fun getAdditionalTreeKeys(field: IField): Iterable<String>? {
        // Returning null rather than an empty list signals that there are no extra keys for any
        // other field.
        return if (userFields.contains(field)) listOf("USER") else null
    }
}
