/*
 * Mutable, nullable holder for one update entry; toString renders it as JSON-like text for error
 * messages.
 */
package jetbrains.jetpass.update

class Update {

    var channel: Channel? = null
    var url: String? = null
    var build: Build? = null
    var date: String? = null
    var message: String? = null

    override fun toString(): String =  """{channel: "$channel", url: "$url", build: "$build", date: "$date", message: "$message"}"""
}
