/*
 * Applies the source item's fields to an existing entity that the DAO resolves, and reports its
 * uuid, or an error message when the check or update fails.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.assertUpdatable
import jetbrains.jetpass.importing.dto.json.ItemJSON
import jetbrains.jetpass.importing.dto.json.MessageJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

class ImportUpdateCommand<I : IdItem, XD : XdUUIDObject>(
    private val source : I,
    warning : MessageJSON?
) : ImportCommand<I, XD>(warning) {
    private var xd : XD? = null

    override fun execute(dao: JetPassMutableDAO<I, XD>) {
        try {
            dao.assertUpdatable(source)
            val entity = dao.resolve(source)
            dao.updateEntity(entity, source)
            // Reached only when the check, lookup and update all succeed; otherwise item reports a
            // null id.
            xd = entity
        } catch (jpe : DataAccessException) {
            // Overwrites any warning passed in, so the report entry shows only the error.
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
