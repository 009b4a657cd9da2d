/*
 * Spring service implementing FilterFieldSupport. Each call builds a fresh FilterFieldAdapter from
 * the given link names and delegates to it, so no state is kept between calls.
 */
package jetbrains.charisma.keyword

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.reports.FilterFieldSupport
import org.springframework.stereotype.Service

@Suppress("unused")
@Service("filterFieldSupport")
class FilterFieldSupportImpl : FilterFieldSupport {

    override fun find(entity: Entity,
                      predifinedPropertyName: String?,
                      prototypeLinksName: String?,
                      boardLinkName: String?)
            = FilterFieldAdapter(predifinedPropertyName, prototypeLinksName, boardLinkName).getField(entity)

    /**
     * Not an override; takes a nullable field and passes it straight to the adapter.
     */
    fun setField(entity: Entity,
                 field: IField?,
                 predifinedPropertyName: String?,
                 prototypeLinksName: String?,
                 boardLinkName: String?)
            = FilterFieldAdapter(predifinedPropertyName, prototypeLinksName, boardLinkName).setField(entity, field)

}
