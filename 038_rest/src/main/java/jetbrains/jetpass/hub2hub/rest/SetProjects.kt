/*
 * Writes the projects count into a CountersJSON; null is passed through unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.CountersJSON

object SetProjects : Function2<CountersJSON, Int?, Unit> {
  override fun invoke(p1: CountersJSON, p2: Int?) {
    p1.setProjects(p2);
  }
}
