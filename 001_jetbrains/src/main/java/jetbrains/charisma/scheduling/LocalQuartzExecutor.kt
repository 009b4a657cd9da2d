/*
 * Executor that hands each command to globalTaskExecutor, wrapped by asLocalRunnable with the bean
 * container captured at setup.
 */
package jetbrains.charisma.scheduling

import java.util.concurrent.Executor
import javax.annotation.PostConstruct
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

class LocalQuartzExecutor : Executor {

    lateinit var globalTaskExecutor: Executor
    lateinit private var beanContainer: BeanContainer

    /**
     * setup must run before execute, or the lateinit beanContainer access throws.
     */
    @PostConstruct
    fun setup() {
        beanContainer = WebLocalScope.getContainer()
    }

    override fun execute(command: Runnable) {
        globalTaskExecutor.execute(asLocalRunnable(beanContainer, command))
    }
}
