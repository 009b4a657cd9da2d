package jetbrains.charisma.main

import org.springframework.context.annotation.Scope
import webr.framework.controller.WebLocalScope

/**
 * Marks a Spring bean that lives once per web application (the local scope of webr) rather than
 * once per process: each local scope creates its own instance.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Scope(WebLocalScope.SCOPE_NAME)
annotation class LocalScoped
