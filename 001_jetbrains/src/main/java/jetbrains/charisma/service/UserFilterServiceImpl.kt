/*
 * Finds user entities for a text query by reading the prefix tree that keyWordBundle serves under
 * the "USER" key. A query moves a prefix iterator to the node for its text. The values stored
 * below that node then pass through DistinctIterator, which keeps only user values, drops repeated
 * local ids and filter rejects, and, for a blank query, keeps only full-name start nodes. A given
 * candidate set is sorted by full name when the query is blank, and otherwise intersected with the
 * prefix hits. The current user from currentUser is moved to the front of blank-query results.
 */
package jetbrains.charisma.service

import jetbrains.charisma.parser.IUserFieldValue
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.core.dataStructures.hash.PackedLongHashSet
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable
import jetbrains.mps.parser.runtime.lexer.Tokenizer
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.sortedBy
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

class UserFilterServiceImpl : XdUserFilterService {

    @Autowired
    lateinit var userService: UserService

    @Autowired
    @Qualifier(value = "prefixTrees")
    lateinit var keyWordBundle: IPrefixTrees

    /**
     * Turns an accepted prefix-tree value into the entity of the user it holds, using a cast to
     * XdUser.
     */
    private val USER_SELECTOR: (IFieldValue<*>) -> Entity = { i -> (i.fieldValue as XdUser).entity }
    /**
     * Accepts every user, so passing it makes the filter step in DistinctIterator.advance reject
     * nothing.
     */
    private val emptyPredicate: (XdUser) -> Boolean = { _ -> true }

    override fun search(query: String?): Iterable<Entity> = filterAllInMemory(query, emptyPredicate)

    /**
     * A null users argument means the search covers all users. Otherwise a null query is treated
     * as the empty string after trimming.
     */
    override fun search(query: String?, users: Iterable<Entity>?): Iterable<Entity> {
        return if (users == null) {
            filterAllInMemory(query, emptyPredicate)
        } else {
            val trimmedQuery = query?.trim() ?: ""
            filterUsersInMemory(users, trimmedQuery)
        }
    }

    /**
     * When no node matches the text, move returns false and the result is empty. With a blank
     * query, only full-name start nodes count, so each user comes from one entry point.
     */
    override fun searchInPrefixTree(trimmedQuery: String, filter: ((XdUser) -> Boolean)?): Iterable<Entity> =
            keyWordBundle.read("USER") { prefixTree ->
                if (prefixTree != null) {
                    val searcher = prefixTree.prefixIterator()
                    if (searcher.move(CharSequenceIterable(trimmedQuery))) {
                        val fieldValuesIt = searcher.getDescendantValues(null) as Iterable<IFieldValue<*>>
                        fieldValuesIt.distinct(filter, USER_SELECTOR, trimmedQuery.isBlank())
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }

    /**
     * Walks the tree one token at a time. At each node it collects the users whose login is a
     * case-insensitive prefix of the whole input. For example, with logins "ann" and "anna" and
     * the input "anna wrote", "anna" wins as the longer login. The walk stops at the first token
     * with no path, and the result is null if no login matched.
     */
    override fun searchGreedyByLogin(stringStartingWithUserLogin: String): Entity? =
            keyWordBundle.read("USER") { prefixTree ->
                if (prefixTree != null) {
                    val searcher = prefixTree.prefixIterator()
                    var greedyEntry: XdUser? = null
                    for (word in Tokenizer.toWords(stringStartingWithUserLogin, false, false)) {
                        if (!searcher.move(CharSequenceIterable(word.word))) break
                        val currentUsers = searcher.getValues(IPredicate<BaseFieldValue<XdUser>> { stringStartingWithUserLogin.startsWith(it.fieldValue.login, true) }).map { (it as BaseFieldValue<XdUser>).fieldValue }
                        for (user in currentUsers) {
                            // The strict comparison keeps the first user found when two logins
                            // have equal length.
                            if (greedyEntry == null || user.login.length > greedyEntry!!.login.length) {
                                greedyEntry = user
                            }
                        }
                    }
                    greedyEntry?.entity
                } else {
                    null
                }
            }

    /**
     * Each iteration of the result builds a new DistinctIterator, so deduplication starts fresh
     * every time.
     */
    private inline fun <T : Any> Iterable<IFieldValue<*>>.distinct(
            noinline filter: ((XdUser) -> Boolean)?, noinline selector: (IFieldValue<*>) -> T
            , fullNameOnly: Boolean): Iterable<T> = DistinctIterable<T>(this, filter, selector, fullNameOnly)

    private fun filterUsersInMemory(users: Iterable<Entity>, trimmedQuery: String): Iterable<Entity> {

        val loggedInUser: Entity = currentUser.get()
        return if (trimmedQuery.isBlank()) {
            val query = users.asQuery(XdUser)
            // Membership is checked before sorting so that the current user is moved up only when
            // the caller's set holds them.
            val containsLoggedInUser = query.contains(loggedInUser.toXd<XdUser>())
            val orderedQuery = query.sortedBy(XdUser::fullName, true)
            moveLoggedInUserToTop(containsLoggedInUser, loggedInUser, orderedQuery).entityIterable
        } else {
            val prefixQuery = searchInPrefixTree(trimmedQuery, emptyPredicate)
            // The prefix search runs without a filter. The intersection then keeps only the users
            // that the caller supplied.
            prefixQuery.asQuery(XdUser).intersect(users.asQuery(XdUser)).entityIterable
        }
    }

    private fun filterAllInMemory(trimmedQuery: String?, filter: ((XdUser) -> Boolean)?): Iterable<Entity> {

        val query = trimmedQuery?.trim() ?: ""
        val prefixQuery: Iterable<Entity> = searchInPrefixTree(query, filter)

        val loggedInUser: Entity = currentUser.get()
        return moveLoggedInUserToTop(trimmedQuery == null || trimmedQuery.isBlank(),
                loggedInUser, prefixQuery.asQuery(XdUser)).entityIterable
    }

    private class DistinctIterable<out T : Any>(private val source: Iterable<IFieldValue<*>>,
                                                private val filter: ((XdUser) -> Boolean)?, private val selector: (IFieldValue<*>) -> T,
                                                private val fullNameOnly: Boolean) : Iterable<T> {
        override fun iterator() = DistinctIterator(source.iterator(), filter, selector, fullNameOnly)
    }

    private class DistinctIterator<out T : Any>(
            private val sourceIterator: Iterator<IFieldValue<*>>, private val filter: ((XdUser) -> Boolean)?,
            private val selector: (IFieldValue<*>) -> T, private val fullNameOnly: Boolean
    ) : Iterator<T> {

        /**
         * Local ids of users already emitted; a second prefix-tree entry for the same user is
         * skipped.
         */
        private val visited = PackedLongHashSet()
        private var nextElement: IFieldValue<*>? = null
        /**
         * The value -1 stays once the source is exhausted, so later hasNext calls return false
         * without reading the source.
         */
        private var state = 0 // -1: done, 0: none, 1: filled

        override fun hasNext(): Boolean {
            // Advances only when nothing is pending, so repeated hasNext calls don't skip
            // elements.
            if (state == 0) advance()
            return state == 1
        }

        override fun next(): T {
            if (hasNext()) {
                // Resetting the state to 0 makes the next hasNext pull a fresh element.
                state = 0
                return selector(nextElement!!)
            }
            throw NoSuchElementException()
        }

        private fun advance() {
            while (sourceIterator.hasNext()) {
                // Values that are not user values, or whose fieldValue is null, are skipped.
                val next = sourceIterator.next() as? IUserFieldValue ?: continue
                val element = next.fieldValue ?: continue
                val id = element.entityId.localId
                // The && binds tighter than ||, so visited users are always skipped and non-start
                // nodes are skipped only when fullNameOnly is set.
                if (fullNameOnly && !next.isFullNameStartNode || visited.contains(id)) {
                    continue
                }
                if (filter != null && !filter.invoke(element)) {
                    continue
                }
                nextElement = next
                visited.add(id)
                state = 1
                return
            }
            state = -1
            nextElement = null
        }

    }

    private fun moveLoggedInUserToTop(containsLoggedInUser: Boolean, loggedInUser: Entity,
                                      users: XdQuery<XdUser>) = if (containsLoggedInUser) {
        // The current user is excluded from the rest so that they appear exactly once, at the
        // head.
        listOf(loggedInUser).asQuery(XdUser) + users.exclude(loggedInUser.toXd<XdUser>())
    } else {
        users
    }
}
