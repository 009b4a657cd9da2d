/*
 * Serves admin/colors as a read-only list holding one FieldStyle for each IndexedPallete entry,
 * built from the palette's indexes each time it is called.
 */
package jetbrains.charisma.persistence.customfields

import javax.ws.rs.Path
import jetbrains.charisma.persistent.globalSettings.InMemorySequenceResource
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete

@Path("admin/colors")
class FieldColorsResource : InMemorySequenceResource() {
    override fun getAll(): Sequence<FieldStyle> {
        return IndexedPallete.values().map { FieldStyle(it.index) }.asSequence()
    }
}
