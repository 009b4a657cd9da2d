/*
 * Describes an entity class as a JSON fragment. Each Kotlin member property that is not excluded
 * maps to its type name, and toString nests these under the class's simple name.
 */
package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

import kotlin.reflect.full.memberProperties

internal data class RestEntity(val type: Class<out Entity>) {
  val properties: List<String> = type.kotlin.memberProperties
    .filter { p -> !p.annotations.any { it is JsonIgnore } }
    .filter { p -> !p.annotations.any { it is RestInternal } }
    .filterNot { it.name == "\$type" }
    .filterNot { it.name == "mpsClass" }
    .map {
      // The greedy regex drops generic arguments, so "kotlin.collections.List<Issue>" becomes
      // "kotlin.collections.List". Nullable markers stay.
      with(it) {
        "\"$name\": \"${returnType.toString().replace("<.*>".toRegex(), "")}\""
      }
    }
  override fun toString(): String {
    return "\"${type.simpleName}\": {\n${properties.joinToString(",\n")}\n}"
  }
}
