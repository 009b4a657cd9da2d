/*
 * Reports GROUP as an extra tree key for five predefined fields (updated by, commented by, by,
 * voted by, visible to), and null for every other field. Spring fills the set once after it builds
 * the bean, and a call made before that would fail on the unset lateinit field.
 */
package jetbrains.charisma.customfields.complex.group.parser

import javax.annotation.PostConstruct

import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.keyword.predefinedFieldBy
import jetbrains.charisma.keyword.predefinedFieldUpdatedBy
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.charisma.keyword.predefinedFieldVotedBy
import jetbrains.charisma.plugins.FieldTreeKeyExtender
import jetbrains.youtrack.api.parser.IField

import org.springframework.stereotype.Component

@Component
class GroupTreeKeyExtender : FieldTreeKeyExtender {

    lateinit var groupFields: Set<IField>

    @PostConstruct
    fun setUp() {
        groupFields = setOf(
                predefinedFieldUpdatedBy,
                predefinedFieldCommentedBy,
                predefinedFieldBy,
                predefinedFieldVotedBy,
                predefinedFieldVisibleTo
        )
    }

    override fun getAdditionalTreeKeys(field: IField): Iterable<String>? {
        return if (groupFields.contains(field)) listOf("GROUP") else null
    }

}
