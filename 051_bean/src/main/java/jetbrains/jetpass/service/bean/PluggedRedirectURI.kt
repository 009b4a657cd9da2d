/*
 * Holds a single redirect URI string in a mutable bean.
 */
package jetbrains.jetpass.service.bean

class PluggedRedirectURI {
    /**
     * Reading uri before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var uri: String
}
