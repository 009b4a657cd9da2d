package jetbrains.jetpass.auth.module.github.dnq.persistence

/**
 * The fields of a GitHub user (GET /user) the service reads; Jackson fills them by their JSON
 * names.
 */
class GithubUser {
    var login: String? = null
    var name: String? = null
    var avatar_url: String? = null
}

/** The body of a GitHub API error response. */
class GithubError {
    var message: String? = null
    var documentation_url: String? = null
}
