/*
 * Shared bundle-type behaviour for owned-field custom field types: the parser tree keys they are
 * searched under, their type key, and creation of named owned-field bundles.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BundleTypeProvider
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.exodus.entitystore.Entity

interface OwnedFieldType : BundleTypeProvider {
    override fun getTreeKeys(): Iterable<String> {
            return CUSTOM_OWNED_FIELD_TREES
        }
    override fun getKey(): String {
            return CUSTOM_OWNED_FIELD
        }

    override fun createBundle(name: String) : Entity {
        return XdOwnedFieldBundle.new {
            this.name = name
        }.entity
    }

    companion object {
        val CUSTOM_OWNED_FIELD = "CUSTOM_OWNED_FIELD"
        /**
         * Tree keys returned by getTreeKeys: the empty-field tree, the open-range tree and this
         * type's own tree.
         */
        val CUSTOM_OWNED_FIELD_TREES = listOf(
                EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD,
                "OPEN_RANGE",
                CUSTOM_OWNED_FIELD
        )
    }
}
