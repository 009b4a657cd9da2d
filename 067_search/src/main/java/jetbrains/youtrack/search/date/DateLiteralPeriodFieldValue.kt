/*
 * Filter value for a parsed date literal, wrapping it in a DateLiteralPeriod.
 */
package jetbrains.youtrack.search.date

import jetbrains.mps.parser.runtime.prefixTree.DateLiteral

open class DateLiteralPeriodFieldValue(data: DateLiteral) : DatePeriodFieldValue<DateLiteralPeriod>(DateLiteralPeriod(data))
