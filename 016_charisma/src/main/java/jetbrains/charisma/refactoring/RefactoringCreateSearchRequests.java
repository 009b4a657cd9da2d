/*
 * Gives users a search request in packets through doUnit. Each call takes up to packetSize users
 * who own no SearchRequest and creates one for those whose searchRequest link is empty. It returns
 * the packet's size, less one if the guest user was in it. The refactoring records itself as
 * applied once doUnit returns.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateSearchRequests extends Refactoring {
    @Override
    public void apply(final Entity applicationMetaData) {
        doUnit("Inited %d SearchRequests", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer packetSize) {
                // Excludes every distinct owner of an existing SearchRequest, takes at most
                // packetSize of the rest, and copies them into a list so the count below matches
                // what the loop saw.
                Iterable<Entity> users = Sequence.fromIterable(QueryOperations.take(QueryOperations.exclude(UserImpl.all(), QueryOperations.selectDistinct(QueryOperations.queryGetAll("SearchRequest"), "owner")), packetSize)).toListSequence();
                boolean guestFlag = false;

                for (Entity user : Sequence.fromIterable(users)) {
                    Entity searchRequest = AssociationSemantics.getToOne(user, "searchRequest");

                    // A user whose searchRequest link is already set gets no new request, even
                    // though no SearchRequest names them as owner.
                    if (EntityOperations.equals(searchRequest, null)) {
                        SearchRequestImpl.constructor(user);
                    }

                    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
                        guestFlag = true;
                    }
                }

                int ret = QueryOperations.getSize(users);
                // Example: a packet of 50 users that includes the guest returns 49; without the
                // guest it returns 50.
                return guestFlag ? ret - 1 : ret;
            }
        });
        // mark refactoring applied
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    }
}
