package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

/** The users. */
interface JetPassUserDAO : JetPassMutableDAO<User, XdBaseUser> {
    /** The guest user. */
    fun getGuest(): User
}

/** The user groups. */
interface JetPassUserGroupDAO : JetPassMutableDAO<UserGroup, XdBaseUserGroup> {
    /** The first group with the name, or null. */
    fun getFirstByName(name: String): UserGroup?

    /** Gives the group with the id the role in the role's project. */
    @Throws(DataAccessException::class)
    fun addRole(groupId: String, projectRole: ProjectRole): ProjectRole
}

/** The user details: how the users log in with each auth module. */
interface JetPassUserDetailsDAO : JetPassMutableDAO<UserDetails, XdBaseUserDetails> {
    /**
     * The stored details the given ones stand for: of the same auth module and the same user in
     * it (e.g. the same login); null if none are stored.
     */
    fun resolveUserDetails(details: DetailsJSON): UserDetails?
}
