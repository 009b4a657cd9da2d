/*
 * Base for one item's import step: an importer builds a command per input item, calls execute
 * against the DAO, then reads item for that item's report entry.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.importing.dto.json.ItemJSON
import jetbrains.jetpass.importing.dto.json.MessageJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

abstract class ImportCommand<I : IdItem, XD : XdUUIDObject>(
    message : MessageJSON?
) {
    var message : MessageJSON? = message
        protected set

    abstract fun execute(dao : JetPassMutableDAO<I, XD>)
    abstract val item : ItemJSON

}
