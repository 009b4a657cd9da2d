/*
 * Interface that gives bundle type providers the enum bundle key, the prefix-tree keys used for
 * enum fields, and the creation of new enum bundles.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BundleTypeProvider
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.exodus.entitystore.Entity

interface EnumType : BundleTypeProvider {
    override fun getTreeKeys(): Iterable<String> = CUSTOM_ENUM_TREES

    override fun getKey(): String = CUSTOM_ENUM

    /**
     * Creates a new XdEnumFieldsBundle with the given name and returns its underlying entity. No
     * check for an existing name happens here.
     */
    override fun createBundle(name: String): Entity {
        return XdEnumFieldsBundle.new {
            this.name = name
        }.entity
    }

    companion object {
        val CUSTOM_ENUM = "CUSTOM_ENUM"
        /**
         * The empty-field tree, "OPEN_RANGE" and the enum key itself, in that order.
         */
        val CUSTOM_ENUM_TREES: Iterable<String> = listOf(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, "OPEN_RANGE", CUSTOM_ENUM)
    }
}
