/*
 * Adapts enum-like entities to EnumDatabaseEntity by reading the id from a string property of the
 * underlying entity; that property's name is the enum constant name.
 */
package jetbrains.youtrack.gaprest.db.util

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.youtrack.gaprest.db.EnumDatabaseEntity

import kotlinx.dnq.XdEnumEntity

abstract class EnumXdEntity : XdDatabaseEntity(), EnumDatabaseEntity {
    override val id: String get() {
        val name = getEnumConstantName()
        // An unset property throws instead of returning null, so id is never null.
        return PrimitiveAssociationSemantics.get(entity, name, String::class.java, null) as String?
                ?: throw IllegalStateException("Property $name is required")
    }

    override fun getEnumConstantName(): String {
        return super<EnumDatabaseEntity>.getEnumConstantName()
    }
}

infix fun EnumXdEntity.eq(enumValue: XdEnumEntity): Boolean = this.xdEntity == enumValue
