package jetbrains.charisma.customfields.simple.floatType

import org.junit.Assert.assertEquals
import org.junit.Test

/** Changing a custom field's type between float and integer converts each issue's value. */
class FloatToIntegerConvertersTest {
    @Test
    fun valuesAreRoundedFlooredOrCeiledAndIntegersWidened() {
        val values = listOf(2.5f, -2.5f, 1.2f)
        assertEquals(listOf(3, -2, 1), values.map { RoundFloatToIntegerTypeConverter().getNewValues(listOf(it)).single() })
        assertEquals(listOf(2, -3, 1), values.map { LowerBoundFloatToIntegerTypeConverter().getNewValues(listOf(it)).single() })
        assertEquals(listOf(3, -2, 2), values.map { UpperBoundFloatToIntegerTypeConverter().getNewValues(listOf(it)).single() })
        assertEquals(listOf(7.0f), IntegerToFloatTypeConverter().getNewValues(listOf(7)).toList())
        // an issue without a value keeps none
        assertEquals(emptyList<Any>(), RoundFloatToIntegerTypeConverter().getNewValues(emptyList()).toList())
    }
}
