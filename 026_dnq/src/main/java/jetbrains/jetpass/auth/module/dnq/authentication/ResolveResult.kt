/*
 * Resolve outcome: a user-details entity, a similar-user entity, or the singleton Empty.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.exodus.entitystore.Entity

sealed class ResolveResult {
    class UserDetails(val userDetails: Entity) : ResolveResult()
    class SimilarUser(val similarUser: Entity) : ResolveResult()
    object Empty : ResolveResult()
}
