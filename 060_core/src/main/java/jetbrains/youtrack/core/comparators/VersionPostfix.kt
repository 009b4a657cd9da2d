/*
 * Orders version postfixes part by part, after splitting them on dots into numbers or text.
 */
package jetbrains.youtrack.core.comparators

import kotlin.math.min

class VersionPostfix(build: String?) : Comparable<VersionPostfix> {

  /**
   * "-rc.2" becomes ["-rc", 2], and a null postfix gives an empty array.
   */
  val array: Array<Comparable<*>> = build?.split(".")?.map { it.maybeInteger() }?.toTypedArray() ?: emptyArray()

  override fun compareTo(other: VersionPostfix): Int {
    if (this.array.isEmpty() && other.array.isEmpty()) {
      return 0
    }
    // An empty postfix sorts after a non-empty one, so 1.0.0 ranks above 1.0.0-alpha.
    if (this.array.isEmpty() && !other.array.isEmpty()) {
      return 1
    }
    if (!this.array.isEmpty() && other.array.isEmpty()) {
      return -1
    }

    for (i in 0 until min(this.array.size, other.array.size)) {
      val item = this.array[i]
      val otherItem = other.array[i]
      if ((item is Int) && (otherItem is Int) && (item != otherItem)) {
        return item - otherItem
      }
      if ((item is String) && (otherItem is String) && item != otherItem) {
        return item.compareTo(otherItem)
      }
      // Numeric parts sort before text parts at the same index.
      if ((item is Int) && otherItem is String) {
        return -1
      }
      if ((item is String) && otherItem is Int) {
        return 1
      }
    }
    // When the shared prefix is equal, the longer postfix is greater, e.g. "-rc.1" above "-rc".
    return this.array.size - other.array.size
  }
}
