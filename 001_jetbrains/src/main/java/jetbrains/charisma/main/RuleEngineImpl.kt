/*
 * Keeps a per-thread nesting counter: addIgnoreThread raises it, and removeIgnoreThread lowers it
 * and clears the thread-local once it reaches zero. isIgnoreThread reports whether the counter is
 * positive.
 */
package jetbrains.charisma.main

import jetbrains.youtrack.api.application.RuleEngine
import org.springframework.stereotype.Service

@Service("ruleEngine")
class RuleEngineImpl : RuleEngine {
    private val ignoreThreads = object : ThreadLocal<Int>() {
        override fun initialValue() = 0
    }

    override fun isIgnoreThread(): Boolean {
        return ignoreThreads.get() > 0
    }

    override fun addIgnoreThread() {
        var c = ignoreThreads.get()
        ignoreThreads.set(++c)
    }

    override fun removeIgnoreThread() {
        var c = ignoreThreads.get()
        --c
        if (c > 0) {
            ignoreThreads.set(c)
        } else {
            ignoreThreads.remove()
        }
    }
}
