/*
 * Creates a new entity from the source item and reports its uuid, or an error message if the data
 * layer rejects the item.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.importing.dto.json.ItemJSON
import jetbrains.jetpass.importing.dto.json.MessageJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

class ImportCreateCommand<I : IdItem, XD : XdUUIDObject> (
    private val source : I,
    warning : MessageJSON? = null
) : ImportCommand<I, XD>(warning) {
    private var xd : XD? = null

    override fun execute(dao: JetPassMutableDAO<I, XD>) {
        try {
            dao.assertCreatable(source)
            val entity = dao.createEntity(source)
            dao.updateEntity(entity, source)
            // Set only after the check, create and update all succeed, so a failed create leaves
            // xd null and item reports no id.
            xd = entity
        } catch (jpe : DataAccessException) {
            // Replaces any warning given at construction; exceptions of other types are not caught
            // here.
            message = ItemImporter.error(jpe.message)
        }
    }

    override val item: ItemJSON
        get() {
            val json = ItemJSON()
            json.id = xd?.uuid
            json.message = message
            return json
        }
}
