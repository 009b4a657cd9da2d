package com.intellij.hub.auth.openidConnect

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Date

private val mapper = ObjectMapper()

/**
 * The JSON object of the members, leaving out the null ones.
 */
internal fun jsonObject(vararg members: Pair<String, Any?>): String =
        mapper.writeValueAsString(members.filter { it.second != null }.toMap(LinkedHashMap()))

/**
 * A JWT NumericDate: the seconds since the epoch.
 */
internal fun Date.toNumericDate(): Long = time / 1000
