/*
 * Runs an anonymous SequenceGetter over four in-memory items, one of which refuses access, and
 * checks that both paging and lookup by id apply the access check first.
 */
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import javax.ws.rs.NotFoundException

/** GET on an entity sequence resource: security filter, $skip/$top paging and lookup by id. */
class SequenceGetterTest {
    private class Item(override val id: String, private val visible: Boolean) : Entity(), Secured {
        override fun canAccess() = visible
    }

    private val items = object : SequenceGetter<Item> {
        override val defaultTopValue = 2
        override fun getAll() = sequenceOf(Item("1", true), Item("2", false), Item("3", true), Item("4", true))
        override fun getElementResource(element: Item) = "item ${element.id}"
    }

    @Test
    fun pagesOfAccessibleEntities() {
        // The second and third arguments act as skip and top; with both null, the default top of 2
        // keeps items 1 and 3 out of the accessible 1, 3 and 4.
        assertEquals(listOf("1", "3"), items.get(null, null, null).map { it.id })
        // Skip 1 drops item 1, and top 10 is more than the two items left, so 3 and 4 come back.
        assertEquals(listOf("3", "4"), items.get(null, 1, 10).map { it.id })
        assertEquals(emptyList<Entity>(), items.get(null, 0, 0))
    }

    @Test
    fun elementByIdOrNotFoundWhenHidden() {
        assertEquals("item 3", items.getElementById("3"))
        // Item 2 exists, but its canAccess is false, so the lookup answers as if it were absent.
        assertThrows(NotFoundException::class.java) { items.getElementById("2") }
    }
}
