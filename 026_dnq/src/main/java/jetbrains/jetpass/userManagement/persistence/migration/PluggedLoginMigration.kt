package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined

/**
 * Gives a login to the users who have none and log in with details of one kind ([detailsType]),
 * as an auth module plugs it in: the login its details imply ([getLogin]), made valid, with a
 * number appended if another user has it already. Users whose details imply no login keep none.
 */
abstract class PluggedLoginMigration<T : XdBaseUserDetails>(private val detailsType: XdEntityType<T>) : PluggedMigrationImpl() {

    /** The login the details imply, or null if they imply none. */
    abstract fun getLogin(details: T): String?

    override fun apply() {
        RefactoringUtil.doUnit(
                { detailsType.all().asSequence().filter { !it.user.isDefined(XdBaseUser::login) }.toList() },
                { details ->
                    // a user with more details of the kind gets the login of the first
                    if (details.user.isDefined(XdBaseUser::login)) return@doUnit
                    LoginUtils.fix(getLogin(details))?.let { base ->
                        details.user.login = (sequenceOf(base) + (1..10_000).asSequence().map { LoginUtils.increment(base, it) })
                                .first { !XdUser.isLoginUsed(it) }
                    }
                },
                "Gave a login to the users of %d ${detailsType.entityType} details"
        )
    }
}
