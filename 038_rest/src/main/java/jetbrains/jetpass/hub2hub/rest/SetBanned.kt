/*
 * Writes the banned value into an InfoJSON; null is passed through unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.InfoJSON

object SetBanned : Function2<InfoJSON, Boolean?, Unit> {
  override fun invoke(p1: InfoJSON, p2: Boolean?) {
    p1.setBanned(p2);
  }
}
