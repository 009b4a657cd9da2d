/*
 * Import step that changes nothing: it hands back the given ItemJSON with the command's message
 * attached.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.importing.dto.json.ItemJSON
import jetbrains.jetpass.importing.dto.json.MessageJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

class ImportNopeCommand<I : IdItem, XD : XdUUIDObject>(
    private val nope : ItemJSON,
    warning : MessageJSON?
) : ImportCommand<I, XD>(warning) {
    override fun execute(dao: JetPassMutableDAO<I, XD>) {
        // do nothing
    }

    override val item: ItemJSON
        get() {
            // Writes into the passed object itself, so the caller's ItemJSON carries the message
            // too.
            nope.message = message
            return nope
        }
}
