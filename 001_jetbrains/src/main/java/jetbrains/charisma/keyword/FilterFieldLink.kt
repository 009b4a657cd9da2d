/*
 * Exposes a filter field stored on a database entity as a REST link property. Reads ask the
 * adapter for the entity's field and wrap it; writes look the submitted field up by id, check that
 * the adapter accepts it, then store it on the entity.
 */
package jetbrains.charisma.keyword

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.ReadOnlyEntitySubResourceFactory
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.require
import kotlin.reflect.KProperty

open class FilterFieldLink(predefinedFieldLink: String? = null,
                      customFieldLink: String? = null,
                      boardFieldLink: String? = null)
    : LinkDelegate<DatabaseEntity, FilterField>(LinkMetaData(resourceFactory = ReadOnlyEntitySubResourceFactory<DatabaseEntity, FilterField>())) {

    /**
     * Built once from the three link names and shared by getValue and setValue, so the same names
     * decide both how a field is read and how it is written.
     */
    val adapter = FilterFieldAdapter(predefinedFieldLink, customFieldLink, boardFieldLink)

    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): FilterField =
            adapter.getField(thisRef.entity)
                    ?.let { filterFieldAwareCollection.wrap(it) }
                    ?: throw BadRequestException("FilterField is null")

    override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: FilterField) {
        // The lookup below needs the submitted value's id.
        value.require(FilterField::id)
        val field = filterFieldAwareCollection.find(value.id)
                ?: throw BadRequestException("Can not find IField ${value.id}")
        // A field found by id may still be a kind that this link's names do not cover; such a
        // field is rejected with a localized error and is not stored.
        if (!adapter.matches(field)) {
            throw LocalizedBadRequestException("ReportFieldLink.unrecognized_type_of_filter_field", value.id)
        }
        adapter.setField(thisRef.entity, field)

    }

}
