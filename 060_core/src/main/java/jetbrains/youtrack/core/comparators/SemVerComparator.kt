package jetbrains.youtrack.core.comparators

/**
 * Compares elements with Semantic Versioning using {@link Version#compareTo(Version)}, i.e.
 * ['1.0.0-alpha.beta', '1.2.0'] will be sorted in ascending order to ['1.0.0-alpha.beta', '1.2.0']
 *
 */
object SemVerComparator : Comparator<String> {

  /**
   * Null and empty strings both parse as 0.0.0 with no postfix, so they compare equal.
   */
  override fun compare(o1: String?, o2: String?): Int {
    val v1 = o1.asVersion()
    val v2 = o2.asVersion()

    return v1.compareTo(v2)
  }
}
