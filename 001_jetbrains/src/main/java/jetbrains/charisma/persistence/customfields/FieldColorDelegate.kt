/*
 * A property delegate that stores a FieldStyle as a nullable Int primitive, under the name
 * resolved from the property.
 */
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

class FieldColorDelegate<T : DatabaseEntity>(propertyName: String) : PropertyDelegate<T, FieldStyle>(PropertyMetaData(propertyName, null)) {
    override fun getValue(thisRef: T, property: KProperty<*>): FieldStyle {
        val entityName = name(property)
        // The stored value may be absent, in which case FieldStyle receives null.
        val style = FieldStyle(PrimitiveAssociationSemantics.get(thisRef.entity, entityName, Int::class.javaObjectType, null) as Int?
        )

        return style
    }

    override fun setValue(thisRef: T, property: KProperty<*>, value: FieldStyle) {
        val entityName = name(property)
        // Only the index of the style is saved, so reading it back rebuilds the FieldStyle from
        // that Int.
        PrimitiveAssociationSemantics.set(thisRef.entity, entityName, value.style.index, Int::class.javaObjectType)
    }
}
