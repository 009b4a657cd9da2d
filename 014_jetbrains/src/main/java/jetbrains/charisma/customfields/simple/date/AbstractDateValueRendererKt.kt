/*
 * Gives CurrentUserProvider a timeZone: the user's profile zone when a user is present, or the
 * application-wide zone otherwise.
 */
@file:JvmName("AbstractDateValueRendererKt")

package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.xdApplicationMetaData
import org.joda.time.DateTimeZone

val CurrentUserProvider.timeZone: DateTimeZone
    get() = if (isPresent) generalProfile.timeZone else xdApplicationMetaData.timezone
