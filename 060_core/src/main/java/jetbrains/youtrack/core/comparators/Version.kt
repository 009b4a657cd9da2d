/*
 * Holds a parsed semantic version and orders versions by major, minor, patch, then postfix.
 */
package jetbrains.youtrack.core.comparators

class Version(val major: Int = 0, val minor: Int = 0, val patch: Int = 0, val postfix: String? = null) : Comparable<Version> {

  private val parsedPostfix = VersionPostfix(postfix)

  override fun compareTo(other: Version): Int {
    return if (this.major != other.major) {
      this.major - other.major
    } else if (this.minor != other.minor) {
      this.minor - other.minor
    } else if (this.patch != other.patch) {
      this.patch - other.patch
    } else {
      // Equal numbers fall back to the postfix, where an absent postfix ranks above any present
      // one.
      this.parsedPostfix.compareTo(other.parsedPostfix)
    }
  }

  override fun toString(): String {
    return "$major.$minor.$patch${postfix ?: ""}"
  }
}
