/*
 * Sort directions, each with the keyword it is written as; DEFAULT has no keyword.
 */
package jetbrains.gap.sort.query

enum class SortOrder(val orderName: String) {
    ASCENDING("asc"),
    DESCENDING("desc"),
    DEFAULT("")
}
