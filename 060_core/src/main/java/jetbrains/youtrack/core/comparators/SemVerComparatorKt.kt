/*
 * Parses version strings into Version objects and splits postfix parts into numbers or text,
 * backing SemVerComparator.
 */
package jetbrains.youtrack.core.comparators

private val nullVersion = Version()

/**
 * Returns an Int only when every char is a digit, so "12" gives 12, while "rc1" and "" stay
 * strings.
 */
internal fun String.maybeInteger(): Comparable<*> {
  if (this.isEmpty()) {
    return this
  }
  var result = 0
  for (c in this) {
    if (!c.isDigit()) {
      return this
    }
    result = result * 10 + Character.getNumericValue(c)
  }
  return result
}

internal fun String?.asVersion(): Version {
  if (this == null || this.isEmpty()) {
    return nullVersion
  }

  var build: String? = null
  var versionPosition = 0
  val versions = arrayOf(0, 0, 0)

  // A leading non-digit makes the whole string the postfix of 0.0.0.
  if (!this[0].isDigit()) {
    return Version(0, 0, 0, this)
  } else {
    versions[0] = Character.getNumericValue(this[0])
  }

  for (position in 1 until length) {
    if (versionPosition == 3) {
      break
    }

    val current = this[position]
    val prev = this[position - 1]

    if (current == '.') {
      versionPosition++
    } else if (current.isDigit()) {
      if (prev == '.') {
        versions[versionPosition] = Character.getNumericValue(current)
      } else {
        versions[versionPosition] = versions[versionPosition] * 10 + Character.getNumericValue(current)
      }
    } else {
      // The first char that is neither a dot nor a digit starts the postfix. For example,
      // "1.10.3-rc.2" gives 1, 10, 3 and "-rc.2", and missing parts stay 0.
      build = substring(position)
      break
    }
  }

  return Version(versions[0], versions[1], versions[2], build)
}
