package jetbrains.jetpass.auth.module.dnq.ui.json

/**
 * How the login page shows an auth module. Subclasses add what their kind of module needs.
 */
open class AuthModuleJSON {
    /** The name of the module. */
    var name: String? = null
}

/** A module the login page shows as a button: a click goes to [url]. */
class ButtonAuthModuleJSON : AuthModuleJSON() {
    /** Where the login with the module starts. */
    var url: String? = null

    /** The picture on the button (a URL or a data URI). */
    var icon: String? = null
}
