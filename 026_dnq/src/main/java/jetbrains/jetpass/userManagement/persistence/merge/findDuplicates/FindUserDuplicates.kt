package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.flatMapDistinct

/**
 * Users that share a value (an e-mail address, a name): the values, compared ignoring case and
 * surrounding blanks, with the users that have them.
 */
class UserDuplicateCluster {
    private val usersByValue = LinkedHashMap<String, MutableSet<XdBaseUser>>()

    /** Adds the user under the value; a null or blank value adds nothing. */
    fun addValue(value: String?, user: XdBaseUser) {
        val key = value?.trim()?.toLowerCase()?.takeIf { it.isNotEmpty() } ?: return
        usersByValue.getOrPut(key) { LinkedHashSet() }.add(user)
    }

    /** The values more than one user has, with those users. */
    val duplicates: Map<String, Set<XdBaseUser>>
        get() = usersByValue.filterValues { it.size > 1 }
}

/** A way to find users that are likely one person. */
interface FindUserDuplicatesAlgorithm {
    /**
     * Adds the values of [amongUsers] to the clusters (by cluster id; algorithms that match by the
     * same kind of value share a cluster), reporting the index of each processed item to
     * [setLocalProgress].
     */
    fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>,
                       setLocalProgress: (Int) -> Unit)

    /** The number of items [findDuplicates] processes for the users. */
    fun getTotal(amongUsers: XdQuery<XdUser>): Int

    /** True if the algorithm's matches are as sure as the level asks. */
    fun supports(reliability: Reliability): Boolean
}

/** The algorithms an auth module plug-in adds to the search for duplicate users. */
abstract class FindUserDuplicatesPlugin {
    /** The name the algorithms are shown under. */
    abstract val name: String

    abstract val algorithms: List<FindUserDuplicatesAlgorithm>
}

/**
 * An algorithm that matches the users by the details they have in one auth module ([authModule]),
 * at the level [reliability].
 */
abstract class FindDuplicateAuthSettingAlgorithm(
        val authModule: XdAuthModule,
        private val reliability: Reliability
) : FindUserDuplicatesAlgorithm {
    /** The id of the cluster the values go to. */
    protected abstract val clusterId: String

    /** The value the details are matched by. */
    protected abstract fun valueOf(details: XdBaseUserDetails): String?

    /** The details of the users in the module. */
    protected open fun details(users: XdQuery<XdUser>): Sequence<XdBaseUserDetails> =
            users.flatMapDistinct(XdUser::details).asSequence().filter { it.authModule == authModule }

    override fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>,
                                setLocalProgress: (Int) -> Unit) {
        val cluster = clusters.getOrPut(clusterId) { UserDuplicateCluster() }
        details(amongUsers).forEachIndexed { i, details ->
            cluster.addValue(valueOf(details), details.user)
            setLocalProgress(i)
        }
    }

    override fun getTotal(amongUsers: XdQuery<XdUser>): Int = details(amongUsers).count()

    override fun supports(reliability: Reliability): Boolean = reliability >= this.reliability

    companion object {
        const val EMAIL_CLUSTER_ID = "email"
        const val NAME_CLUSTER_ID = "name"
    }
}

/** Matches the users whose details in the module have the same e-mail address. */
class FindDuplicateAuthSettingEmailAlgorithm(authModule: XdAuthModule) :
        FindDuplicateAuthSettingAlgorithm(authModule, Reliability.EMAIL) {
    override val clusterId: String get() = EMAIL_CLUSTER_ID

    override fun valueOf(details: XdBaseUserDetails): String? = details.email?.email
}

/**
 * Matches the users by the user name of the e-mail address of their details in the module (the
 * part before "@"), with the names of the other algorithms.
 */
class FindDuplicateAuthSettingEmailUsernameAlgorithm(authModule: XdAuthModule) :
        FindDuplicateAuthSettingAlgorithm(authModule, Reliability.NAME_EMAIL) {
    override val clusterId: String get() = NAME_CLUSTER_ID

    override fun valueOf(details: XdBaseUserDetails): String? = details.email?.userName
}

/** Matches the users by the name [name] reads from their details of the type [detailsType] in the module. */
class FindDuplicateNameBaseAlgorithm<T : XdBaseUserDetails>(
        authModule: XdAuthModule,
        private val detailsType: XdEntityType<T>,
        private val name: (T) -> String?
) : FindDuplicateAuthSettingAlgorithm(authModule, Reliability.NAME) {
    override val clusterId: String get() = NAME_CLUSTER_ID

    override fun details(users: XdQuery<XdUser>): Sequence<XdBaseUserDetails> =
            users.flatMapDistinct(XdUser::details).filterIsInstance(detailsType).asSequence().filter { it.authModule == authModule }

    @Suppress("UNCHECKED_CAST")
    override fun valueOf(details: XdBaseUserDetails): String? = name(details as T)
}
