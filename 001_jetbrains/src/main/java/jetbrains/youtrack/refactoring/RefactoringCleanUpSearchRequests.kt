/*
 * Repairs the one-to-one link between search requests and their owners. A first read-only pass
 * sorts each request into one of two lists. A request is lost when its owner points to no request,
 * and abandoned when its owner points to a different one or the request has no valid owner. Later
 * passes relink lost requests to their owners, delete abandoned ones, and mark the refactoring
 * applied. Each pass runs in its own transaction on the transient store.
 */
package jetbrains.youtrack.refactoring

import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdSearchRequest
import kotlinx.dnq.RequiredPropertyUndefinedException
import mu.KLogging

class RefactoringCleanUpSearchRequests() : XdRefactoring() {
    override fun requireTnx() = false

    override fun apply(meta: XdApplicationMetaData) {
        val abandonedRequests : MutableList<XdSearchRequest> = ArrayList()
        val lostRequests : MutableList<XdSearchRequest> = ArrayList()
        val transientStore = DnqUtils.getTransientStore()
        transientStore.transactional {
            // Only collects candidates here; no changes are made while iterating. Example: owner O
            // points to R1 and owns R1 and R2, so R1 is left alone and R2 is marked abandoned.
            XdSearchRequest.all().processInBatches(HEADER + ": Revised %d search requests", 1000) { request ->
                try {
                    val owner = request.owner
                    val ownerActualRequest = owner.searchRequest
                    if (ownerActualRequest == null) {
                        lostRequests.add(request)
                    } else if (ownerActualRequest != request) {
                        abandonedRequests.add(request)
                    }
                } catch (e: RequiredPropertyUndefinedException) {
                    // a request without a valid owner is treated as abandoned
                    abandonedRequests.add(request)
                }
            }
        }

        transientStore.transactional {
            lostRequests.forEach {
                // If several lost requests share one owner, each assignment overwrites the last,
                // so the final request in the list stays linked.
                it.owner.searchRequest = it
            }
        }
        logger.info("$HEADER: Corrected ${lostRequests.size} lost search requests: owner doesn't refer to any search request")

        // Each deletion gets its own transaction, so a failed delete does not roll back the
        // others.
        abandonedRequests.forEach { request ->
            transientStore.transactional {
                request.delete()
            }
        }
        logger.info("$HEADER: Removed ${abandonedRequests.size} abandoned search requests: owner refers ot the different search request")

        // Runs only after both the relinking and the deletions have finished.
        transientStore.transactional {
            markApplied()
        }
    }

    companion object : KLogging() {
        const val HEADER = "Clean up of search requests"
    }
}
