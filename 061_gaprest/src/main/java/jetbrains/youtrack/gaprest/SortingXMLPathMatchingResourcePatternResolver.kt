/*
 * Extends the inherited resolver so that results for patterns ending in "xml" come back sorted by
 * URI string, giving a fixed order.
 */
package jetbrains.youtrack.gaprest

import jetbrains.springframework.configuration.runtime.MyPathMatchingResourcePatternResolver

import org.springframework.core.io.Resource
import org.springframework.core.io.ResourceLoader

/**
 * Returns resources matching an XML pattern sorted by their URI.
 */
class SortingXMLPathMatchingResourcePatternResolver(loader: ResourceLoader) : MyPathMatchingResourcePatternResolver(loader) {
  override fun getResources(locationPattern: String): Array<Resource> {
    val resources = super.getResources(locationPattern)
    // The match ignores case, so ".XML" patterns are sorted too. Every other pattern returns the
    // array unchanged.
    return if (locationPattern.endsWith("xml", true))
       resources.sortedBy { it.uri.toString() }.toTypedArray()
        else
          resources
  }}
