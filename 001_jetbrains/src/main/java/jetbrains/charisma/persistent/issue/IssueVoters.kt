/*
 * Exposes an issue's voting state as a resource: hasVote reads and sets the logged-in user's vote,
 * and original and duplicate list the voters as User objects. All issue logic goes through
 * mpsClass, which returns the IssueImpl instance cached by the entity's store. updateFrom checks
 * canVote or canUnvote before it assigns hasVote, and that assignment runs the delegate's vote or
 * unvote call. Both voter lists pass through viewVotersFilter.
 */
package jetbrains.charisma.persistent.issue

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import kotlin.reflect.KProperty

open class IssueVoters : MpsDatabaseEntity(), Secured {
    private val hasVoteDelegate = delegate {
        object : PropertyDelegate<IssueVoters, Boolean>(simple()) {
            override fun getValue(thisRef: IssueVoters, property: KProperty<*>): Boolean =
                thisRef.mpsClass.hasVote(loggedInUser, thisRef.entity)

            /**
             * True calls vote and false calls unvote for loggedInUser, without comparing against
             * the current state, so permission checks happen in callers such as updateFrom.
             */
            override fun setValue(thisRef: IssueVoters, property: KProperty<*>, value: Boolean) {
                if (value) {
                    thisRef.mpsClass.vote(loggedInUser, thisRef.entity)
                } else {
                    thisRef.mpsClass.unvote(loggedInUser, thisRef.entity)
                }
            }
        }
    }
    var hasVote: Boolean by hasVoteDelegate

    private val originalDelegate = readOnlyDelegate {
        val voters: Iterable<Entity> = AssociationSemantics.getToMany(entity, "voters")
        voters.map { XodusDatabase.wrap(User::class.java, it) as User }
    }.filter(viewVotersFilter)
    open val original: List<User> by originalDelegate

    private val duplicateDelegate = readOnlyDelegate {
        val voteFor: MutableMap<Entity, Entity> = mutableMapOf()
        // getDuplicateVoters fills voteFor as it runs, mapping each returned voter entity to an
        // issue; a voter with no entry gets a null issue in its DuplicateVote.
        val duplicateVoters: Iterable<Entity> = mpsClass.getDuplicateVoters(voteFor, entity)
        duplicateVoters.map {
            DuplicateVote(
                XodusDatabase.wrap(User::class.java, it) as User, voteFor[it]?.asIssue
            )
        }
    }.filter(viewVotersFilter)

    open val duplicate: List<DuplicateVote> by duplicateDelegate

    /**
     * Looked up again on every access; the cast requires the entity's store to be a
     * TransientEntityStoreImpl.
     */
    override val mpsClass: IssueImpl
        get() {
            val store = entity.store as TransientEntityStoreImpl
            return store.getCachedPersistentClassInstance(IssueImpl::class.java) as IssueImpl
        }


    override fun canAccess(): Boolean = mpsClass.isAccessible(Operation.READ, entity)

    override fun updateFrom(that: jetbrains.gap.resource.Entity): Unit = run {
        super.updateFrom(that)
        if (that.provides(IssueVoters::hasVote)) {
            val newHasVote = (that as IssueVoters).hasVote
            if (newHasVote) {
                // The permission check runs only when the vote would actually change; if the user
                // already has a vote, setting true again skips canVote.
                if (!hasVote) {
                    if (!mpsClass.canVote(loggedInUser, entity)) throw LocalizedBadRequestException("IssueVoters.you_cant_vote_for_this_issue")
                }
                hasVote = true
            } else {
                if (hasVote) {
                    if (!mpsClass.canUnvote(loggedInUser, entity)) throw LocalizedBadRequestException("IssueVoters.you_cant_unvote_this_issue")
                }
                hasVote = false
            }
        }
        return@run
    }

    companion object {
        /**
         * The result depends only on the parent's VIEW_VOTERS access; the second argument is
         * ignored.
         */
        val viewVotersFilter: (IssueVoters, Any?) -> Boolean = { parent: IssueVoters, _ ->
            parent.mpsClass.isAccessible(Operation.VIEW_VOTERS, parent.entity)
        }
    }
}
