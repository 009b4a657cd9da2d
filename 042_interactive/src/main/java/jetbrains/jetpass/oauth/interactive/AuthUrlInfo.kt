package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils

/**
 * Private to this file; taken from the Spring context.
 */
private val urlProvider: FrontendURLProvider by SpringUtils.bean()
