/*
 * Picks from a product's update list the first entry with an accepted channel and a newer build,
 * skipping entries that lack either field.
 */
package jetbrains.jetpass.update

class Product {

    var code: String? = null
    var name: String? = null
    var updates: List<Update> = listOf()

    fun findNewerUpdate(channel: Channel, currentBuild: Build): Update? = updates
            .filter { channel.matches(it.channel ?: return@filter false) }
            .firstOrNull { currentBuild.isOlder(it.build ?: return@firstOrNull false) }
}
