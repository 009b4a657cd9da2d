package jetbrains.jetpass.oauth.interactive

import javax.ws.rs.Path

/**
 * The REST root of the interactive login pages: each property is the sub-resource locator of one
 * page's endpoints (login, registration, approval, email verification, password restore, invitation).
 */
@Path("/oauth2/interactive")
class Oauth2InteractiveResource {

    @get:Path("login")
    val login: LoginSubresource
        get() = LoginSubresource()

    @get:Path("register")
    val register: RegisterSubresource
        get() = RegisterSubresource()

    @get:Path("approval")
    val approval: ApprovalSubresource
        get() = ApprovalSubresource()

    @get:Path("verifyEmail")
    val verifyEmail: VerifyEmailSubresource
        get() = VerifyEmailSubresource()

    @get:Path("restore")
    val restore: RestorePasswordSubresource
        get() = RestorePasswordSubresource()

    @get:Path("invite")
    val invite: InviteSubresource
        get() = InviteSubresource()
}
