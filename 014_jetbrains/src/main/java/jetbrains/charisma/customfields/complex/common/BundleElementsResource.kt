package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.complex.version.VersionBundle
import jetbrains.charisma.customfields.complex.version.VersionBundleElement
import jetbrains.charisma.customfields.complex.version.VersionsUtil
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.SortByProperty
import jetbrains.exodus.query.UnaryNot
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.filters.gapRequest

import kotlin.reflect.KMutableProperty1

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

class BundleElementsResource<Parent : BaseBundle<*>, ElementType : BundleElement>(
        parent: Parent,
        property: KMutableProperty1<Parent, Collection<ElementType>>,
        meta: MetaData<Parent, Collection<ElementType>>,
        targetType: Class<out ElementType>
) : XodusChildEntitySequenceResource<Parent, ElementType>(parent, property, meta, targetType) {
    /**
     * Elements that are not versions always pass, and a version passes unless archived is exactly
     * true.
     */
    private val archivedFilter: (BundleElement) -> Boolean = {
        (it as? VersionBundleElement)?.archived != true
    }
    private val clazz = XodusDatabase.getName(FieldImpl::class)

    override fun getAll(): Sequence<ElementType> {
        // The stored collection is sorted by a store query; super.getAll() is only its sequence view.
        val all = property.get(parent)
        @Suppress("UNCHECKED_CAST")
        return if (all is DatabaseEntities<*>) trySortElements(all as DatabaseEntities<ElementType>) else trySortElements(super.getAll())
    }

    private fun trySortElements(elements: Sequence<ElementType>): Sequence<ElementType> {
        // Any value of the sort parameter turns on default ordering; only its presence is checked.
        val shouldApplyDefaultSort = gapRequest?.getParameter("sort") != null
        return when {
            // Database-backed sequences are sorted by a store query; anything else is sorted in
            // memory by ordinal.
            @Suppress("UNCHECKED_CAST")
            elements is DatabaseEntities<*> -> trySortElements(elements as DatabaseEntities<ElementType>, elements.iterable)
            shouldApplyDefaultSort -> elements.sortedWith(compareBy { it.ordinal })
            else -> elements
        }
    }

    private fun trySortElements(
            s: DatabaseEntities<ElementType>,
            iterable: Iterable<Entity> = s.iterable,
            filterArchived: Boolean = false
    ): Sequence<ElementType> {
        val shouldApplyDefaultSort = gapRequest?.getParameter("sort") != null
        val sortBy = gapRequest?.getParameter("sortBy")
        return when {
            // An explicit sortBy takes precedence over default ordering and sorts ascending unless
            // sortByDesc is "true".
            sortBy != null -> {
                val request = gapRequest
                val isDesc = request?.getParameter("sortByDesc")?.toBoolean() ?: false
                QueryOperations.query(
                        iterable,
                        clazz,
                        SortByProperty(null, sortBy, !isDesc)
                ).asSequence().map { s.wrapTarget(s.entityType, it) as ElementType }
            }
            shouldApplyDefaultSort -> {
                val bundle = (parent as BaseBundle<*>).xdEntity.let { field ->
                    if (field is XdProjectVersionsBundle) {
                        // The full version list is read again, separately from the iterable being
                        // sorted, and both go to VersionsUtil.
                        val sequence = property.get(parent) as DatabaseEntities<ElementType>
                        val versions = sequence.iterable
                        val releasedFirst = gapRequest?.getParameter("releasedFirst") == "true"
                        if (releasedFirst)
                            VersionsUtil.getReleasedThenUnreleased(iterable, versions).asQuery(XdField)
                        else
                            VersionsUtil.getUnreleasedThenReleased(iterable, versions).asQuery(XdField)
                    } else {
                        field.sortValues(iterable.asQuery(XdField))
                    }
                }
                bundle.asSequence().map { s.wrapTarget(s.entityType, it.entity) as ElementType }
            }
            // Without sorting, s still holds every element, so archived ones must be dropped here
            // in memory.
            filterArchived -> { s.asSequence().filter(archivedFilter) }
            else -> s.asSequence()
        }
    }

    override fun doDelete(entity: ElementType) {
        entity.removeBundleElement()
    }

    override fun getElementResource(element: ElementType): Any = object : ChildEntitySequenceElementResource<Parent, ElementType>(
            element, this, @Suppress("UNCHECKED_CAST") (meta as MetaData<Parent, MutableCollection<ElementType>>)
    ), DelegateBasedSubResourceGetter<ElementType> {
        // Deleting (a null value) leaves the element to the resource's doDelete; after deleting,
        // null is always returned.
        override fun doSet(value: ElementType?): ElementType? {
            if (value != null) return super.doSet(value)
            val oldValue = doGet()
            if (oldValue != null) {
                resource.doDelete(oldValue)
            }
            return null
        }
    }

    override fun filterAll(query: String?): Sequence<ElementType> {
        // Matches when any word of the (localized) name contains the trimmed query
        val searchTerm: ((BundleElement) -> Boolean)? = query?.let { text ->
            if (text.isBlank()) null
            else ({ bundle: BundleElement ->
                ((bundle as? LocalizableBundleElement)?.localizedName ?: bundle.name)
                        .let { name -> PrefixTreeInstaller.splitWords(name, 0).map { word -> word.first } }
                        .any { it.contains(text.trim(), ignoreCase = true) }
            })
        }
        // Archived versions are skipped only when $includeArchived is explicitly false
        val shouldSkipArchived = parent is VersionBundle && gapRequest?.getParameter("\$includeArchived")?.toBoolean()
                ?.let { !it } == true

        // With no search text and no archive skipping, nothing needs filtering, so the base
        // implementation handles it.
        if (searchTerm == null && !shouldSkipArchived) {
            return super.filterAll(query)
        }

        val values = super.getAll()
        @Suppress("UNCHECKED_CAST")
        val entities = property.get(parent) as? DatabaseEntities<ElementType>

        // For database-backed values, archived versions are excluded by the store query, and
        // filterArchived also drops them when no sort applies.
        if (entities != null && shouldSkipArchived) {
            val queryIterable = QueryOperations.query(
                    entities.iterable,
                    clazz,
                    UnaryNot(PropertyEqual("archived", true))
            )
            val result = trySortElements(entities, queryIterable, true)
            return if (searchTerm != null) result.filter(searchTerm) else result
        }

        // Fallback for sequences not backed by the database: both filters run in memory before
        // sorting.
        return trySortElements(values.filter {
            (!shouldSkipArchived || archivedFilter(it)) && (searchTerm?.invoke(it) ?: true)
        })
    }
}
