/*
 * Draws 150 random bits and prints them in base 32.
 */
package jetbrains.charisma.eventSource

import java.math.BigInteger
import java.security.SecureRandom

fun SecureRandom.nextToken(): String = BigInteger(150, this).toString(32)
