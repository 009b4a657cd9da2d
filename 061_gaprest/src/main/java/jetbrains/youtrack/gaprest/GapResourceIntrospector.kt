package jetbrains.youtrack.gaprest

import java.io.BufferedWriter
import java.io.FileWriter
import java.io.PrintWriter
import java.lang.reflect.Modifier

import javax.ws.rs.Path

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

import org.reflections.Reflections

/**
 * Writes the public REST resources and entities as JSON to the file named by the first argument,
 * or to standard output when no argument is given.
 */
fun main(args: Array<String>) {
  val reflections = Reflections()
  // Drops resources marked RestInternal or not implementing Resource; sorting by class name keeps
  // the output order stable between runs.
  val rootResources = reflections.getTypesAnnotatedWith(Path::class.java)
    .filter { c -> !c.kotlin.annotations.any { it is RestInternal } }
    .filter { Resource::class.java.isAssignableFrom(it) }
    .sortedBy { it.toString() }
    .map { path ->
      val path1 = (path.getAnnotation(Path::class.java)?.value ?: path.name)
      "/api/" + path1
    }
  // Only concrete entity classes are listed, sorted by simple name.
  val entities = (reflections.getSubTypesOf(Entity::class.java))
    .filter { !Modifier.isAbstract(it.modifiers) }
    .sortedBy {it.simpleName}
    .map { RestEntity(it) }

  val writer = BufferedWriter(if (args.isEmpty()) PrintWriter(System.out) else FileWriter(args[0]))
  with(writer) {
    write("{")
    // The trailing comma in the postfix separates this array from the entities key.
    write("\"resources\": " + rootResources.joinToString("\",\n \"", prefix = "[\"", postfix = "\"],"))
    write("\"entities\": " + entities.joinToString(",\n", prefix = "{", postfix = "}"))
    write("}")
  }
  writer.flush()
  writer.close()
}
