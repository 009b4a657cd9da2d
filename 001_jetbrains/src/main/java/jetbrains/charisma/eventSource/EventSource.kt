package jetbrains.charisma.eventSource

import java.security.SecureRandom
import javax.ws.rs.core.UriInfo
import jetbrains.gap.resource.get

/**
 * Only the exact string "true" enables this. A missing value, "TRUE" or "1" gives false.
 */
val UriInfo.omitEventNames get() = "true" == this["omitEventNames"]

// The first nextInt() forces the generator to seed itself
val rng: SecureRandom = SecureRandom.getInstance("SHA1PRNG").apply { nextInt() }
