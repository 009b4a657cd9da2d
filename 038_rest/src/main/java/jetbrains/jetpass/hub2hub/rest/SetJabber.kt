/*
 * Writes the jabber value into an InfoJSON; null is passed through unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.InfoJSON

object SetJabber : Function2<InfoJSON, String?, Unit> {
  override fun invoke(p1: InfoJSON, p2: String?) {
    p1.setJabber(p2);
  }
}
