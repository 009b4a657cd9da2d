/*
 * Exposes a nullable filter-field link on a database entity as a property delegate. Reading asks
 * the adapter for the stored field and wraps it through filterFieldAwareCollection. Writing either
 * clears the link or resolves the given id, checks that the adapter accepts the field, and then
 * stores it.
 */
package jetbrains.charisma.keyword

import javax.ws.rs.BadRequestException

import jetbrains.charisma.main.ChildResourceFactory
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.require

import kotlin.reflect.KProperty

open public class NullableFilterFieldLink : LinkDelegate<DatabaseEntity, FilterField?> {


    val adapter: FilterFieldAdapter

    /**
     * Each of the three link names is optional; the adapter built from them handles every read,
     * write and type check below.
     */
    constructor(predefinedFieldLink: String? = null, customFieldLink: String? = null, boardFieldLink: String? = null) : super(LinkMetaData(resourceFactory = ChildResourceFactory())) {
        adapter = FilterFieldAdapter(predefinedFieldLink, customFieldLink, boardFieldLink);
    }

    public override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): FilterField? {
        return adapter.getField(thisRef.entity)?.let{field -> filterFieldAwareCollection.wrap(field)}
    }

    public override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: FilterField?) {
        // A null value clears the stored link without any id lookup or type check.
        if (value == null) {
            adapter.setField(thisRef.entity, null);
            return;
        }

        // The id must be present before lookup. If it resolves to nothing, a BadRequestException
        // is thrown; if the adapter does not match the resolved field, a localized bad request is
        // thrown. In both cases nothing is stored.
        value.require(FilterField::id);
        filterFieldAwareCollection.find(value.id)?.let { field ->
            if (!adapter.matches(field)) {
                throw LocalizedBadRequestException("ReportFieldLink.unrecognized_type_of_filter_field", value.id);
            }
            adapter.setField(thisRef.entity, field);
        } ?: throw BadRequestException("Can not find IField " + value.id);
    }
}
