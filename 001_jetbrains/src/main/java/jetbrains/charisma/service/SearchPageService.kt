package jetbrains.charisma.service

import java.util.LinkedList
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.queries.EntityIdIterator
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.math.max
import org.springframework.stereotype.Service

@Service("searchPageService")
class SearchPageService {

    val queryEngine: YouTrackTransientQueryEngine
            get() = ServiceLocator.getBean("queryEngine") as YouTrackTransientQueryEngine

    /**
     * @param sourceIssue Entity to look for in filtered issues
     * @param folder Folder to filter by (null for all issues)
     * @param filter A filter query to apply or null if no filter
     * @param pageSize Max page size
     *
     * @return A triple of the found page that contains the searched entity,
     * the 0-based index of this entity in the filtered issues if found, otherwise -1,
     * and the total count (the cached count if known, otherwise the number of iterated issues)
     */
    fun getPage(sourceIssue: TransientEntity,
                folder: IssueFolder?,
                filter: String?,
                pageSize: Int): Triple<Collection<Entity>, Long, Long> {

        val filtered = Issue.getFiltered(folder, filter, true)
        val source = queryEngine.toEntityIterable(filtered)
        // Iterates entity ids and compares them with the source's id, then wraps page ids as
        // entities of the current session; other iterables are scanned as entities with no cached
        // count.
        return if (source is EntityIterableBase) {
            val store = queryEngine.persistentStore
            // A missing cached count becomes -1, which makes findPage iterate everything to count.
            val cachedCount = store.entityIterableCache.getCachedCount(source.handle) ?: -1L

            val symmetricPart = sourceIssue.persistentEntity.id
            val iterator = EntityIdIterator(source.iterator())
            val (page, previousEntriesCnt, totalCount) = findPage(symmetricPart, iterator, cachedCount, pageSize)
            val session = DnqUtils.getCurrentTransientSession()
            Triple(page.map { session.newEntity(PersistentEntity(store, it as PersistentEntityId)) }, previousEntriesCnt, totalCount)
        } else
            findPage(sourceIssue, source, -1L, pageSize)
    }

    /**
     * If [cachedCount] is positive, iteration stops as soon as the page is complete;
     * otherwise all entries are iterated to count them.
     */
    fun <T> findPage(source: T, iterable: Iterable<T>, cachedCount: Long, pageSize: Int): Triple<LinkedList<T>, Long, Long> =
        findPage(source, iterable.iterator(), cachedCount, pageSize)

    /**
     * If [cachedCount] is positive, iteration stops as soon as the page is complete;
     * otherwise all entries are iterated to count them.
     */
    fun <T> findPage(source: T, iterator: Iterator<T>, cachedCount: Long, pageSize: Int): Triple<LinkedList<T>, Long, Long> {

        // Keeps at most pageSize of the latest entries; the oldest is dropped when it overflows.
        val output = LinkedList<T>() // as a queue with dynamic size
        // Stays -1 and the page is the last pageSize entries when the source is never seen.
        var previousEntriesCnt = -1L
        // -1 means the source isn't found yet; after it, the number of further entries to add.
        var countdown = -1
        var index = 0L
        while (iterator.hasNext()) {
            val current = iterator.next()
            // once the source is found, the countdown limits how many more entries go to the page
            if (countdown > 0 && --countdown == 0) {
                output.add(current)
                if (output.size > pageSize) output.poll()
            }
            if (countdown == 0 && cachedCount > 0) {
                break // found a page and cachedCount is defined
            }
            // case here when (countdown != 0 || cachedCount <= 0)

            // page is complete, only the total count is still needed
            if (countdown == 0) {
                index++
                continue
            }

            // source not found yet or page still being filled

            output.add(current)
            if (output.size > pageSize) output.poll()
            // With pageSize 10, source at index 3 gives countdown max(6, 2) = 6, page 0..9; at
            // index 20, max(0, 5) = 5, page 16..25, centring the source.
            if (current == source) {
                previousEntriesCnt = index
                index++
                countdown = max(pageSize - output.size, output.size / 2)
            } else index++
        }

        // After an early break the index stops short, so the positive cachedCount wins.
        return Triple(output, previousEntriesCnt, max(index, cachedCount))
    }
}
