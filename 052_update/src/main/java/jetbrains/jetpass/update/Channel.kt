/*
 * Orders channels by declaration with EAP lowest; a channel matches itself and any later one.
 */
package jetbrains.jetpass.update

enum class Channel {

    EAP,
    BETA,
    RELEASE;

    fun matches(that: Channel): Boolean = this <= that
}
