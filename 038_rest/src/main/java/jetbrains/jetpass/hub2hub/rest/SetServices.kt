/*
 * Writes the services count into a CountersJSON; null is passed through unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.CountersJSON

object SetServices : Function2<CountersJSON, Int?, Unit> {
  override fun invoke(p1: CountersJSON, p2: Int?) {
    p1.setServices(p2);
  }
}
