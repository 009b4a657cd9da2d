package jetbrains.youtrack.api.application

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Getter, so the bean is looked up on every access.
 */
val ruleEngine get() = ServiceLocator.getBean("ruleEngine") as RuleEngine

/**
 * The same bean for callers that ask for it by the getter's name.
 */
@JvmName("ruleEngineBean")
fun getRuleEngine() = ruleEngine
