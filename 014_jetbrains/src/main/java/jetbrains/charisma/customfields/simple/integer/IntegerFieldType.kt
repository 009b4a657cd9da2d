/*
 * A Spring service that defines the integer custom field type. It parses strings and numbers into
 * Int values, wraps issue fields, builds the query-parser installer for ParserIntegerField, and
 * registers the signed integer prefix tree used by search. init runs after construction and sets
 * the type's name, label key and editors. install registers the INTEGER tree before the inherited
 * install runs. canSetValue adds an Int-or-empty check on top of the inherited rules.
 */
package jetbrains.charisma.customfields.simple.integer

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.util.Comparator
import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.SimpleComparableCustomFieldType
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.stereotype.Service

@Service("integerFieldType")
open class IntegerFieldType : SimpleComparableCustomFieldType<Int>() {
    @PostConstruct
    fun init() {
        name = "integer"
        namePresentation = "youtrack.customfieldtype.integer"
        editor = "IntegerEditor"
        editorMobile = "IntegerEditorMobile"
    }

    /**
     * Text that is not numeric or is outside the Int range yields null instead of an exception.
     * For example, "12a" gives null and "-7" gives -7.
     */
    override fun createValueFromString(value: String): Int? = try {
        Integer.parseInt(value)
    } catch (nfe: NumberFormatException) {
        null
    }

    /**
     * toInt truncates fractional values toward zero, so a Double 3.9 becomes 3 and -3.9 becomes
     * -3.
     */
    override fun convertNumericValue(value: Number): Int = value.toInt()

    override fun getFieldWrapper(i: IssueContainer, field: Entity): IntegerFieldWrapper {
        return IntegerFieldWrapper(i, field, this)
    }

    override fun getValueClass(): Class<*> = Int::class.java

    override fun createInstaller(): CustomFieldInstaller {
        return object : CustomFieldKeyWordInstaller<ParserIntegerField>(this@IntegerFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserIntegerField {
                return ParserIntegerField(entity)
            }
        }
    }

    override fun install() {
        // The tree holds IntegerFieldValue entries produced by SignedIntegerPrefixIterable and
        // orders them with createComparator. "INTEGER" is one of the keys listed in
        // INTEGERS_TREES, which ParserIntegerField reports as its tree keys.
        prefixTrees
                .putTree("INTEGER",
                        SignedIntegerPrefixIterable(),
                        TreeKeyLocation.NONE,
                        TreeKeyLocation.NONE,
                        createComparator())
        super.install()
    }

    companion object {
        private fun createComparator(): Comparator<Any?> {
            // The same reference compares as 0. Two IntegerFieldValues compare by their Int
            // values, so 3 sorts before 10. Any other pairing also counts as 0.
            return Comparator { a, b ->
                when {
                    a === b -> 0
                    a is IntegerFieldValue && b is IntegerFieldValue -> {
                        val aValue = a.fieldValue
                        val bValue = b.fieldValue
                        aValue!!.compareTo(bValue!!)
                    }
                    else -> 0
                }
            }
        }

        /**
         * These are the tree keys a parsed integer field draws keywords from: the empty-field
         * tree, open ranges and plain integers.
         */
        val INTEGERS_TREES: Iterable<String> = listOf(
                EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD,
                "OPEN_RANGE",
                "INTEGER")
    }

    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        // A value passes only if the inherited check allows it and it is either an Int, or null
        // where the project's custom field has canBeEmpty set. That field is found from the
        // issue's project link and the prototype.
        if (super.canSetValue(issue, prototype, value)
                && (value is Int || (value == null
                        && PrimitiveAssociationSemantics.get(
                            (DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype") as CustomFieldPrototypeImpl)
                                .getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype),
                            "canBeEmpty", Boolean::class.java, null)!! as Boolean))) {
            return true
        }
        return false
    }
}
