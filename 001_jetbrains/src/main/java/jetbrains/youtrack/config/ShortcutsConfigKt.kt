/*
 * Picks the first key-stroke mapping that applies to an OS and browser, which default to those
 * detected from the current user agent.
 */
@file:JvmName("ShortcutsConfigKt")

package jetbrains.youtrack.config

import jetbrains.mps.webr.htmlComponent.runtime.IKeyStrokeMapping
import jetbrains.mps.webr.runtime.util.UserAgentUtil
import jetbrains.mps.webr.runtime.util.UserBrowser
import jetbrains.mps.webr.runtime.util.UserOS

/**
 * A null list throws NullPointerException, and a list with no applicable mapping throws
 * NoSuchElementException.
 */
internal fun List<IKeyStrokeMapping>?.firstApplicable(browser: UserBrowser = UserAgentUtil.getUserBrowser(),
                                                      os: UserOS = UserAgentUtil.getUserOS()) =
        this!!.first { it.isApplicable(os, browser) }
