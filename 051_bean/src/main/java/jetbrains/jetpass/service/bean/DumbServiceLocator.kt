/*
 * Implements IServiceLocator by asking the Spring context from SpringUtils on every call, and
 * keeps no state of its own. Only single-bean lookup, the resource loader and local-scope closing
 * do real work. Type-based lookups return empty maps and init and close do nothing. Definition
 * checks, test beans and the placeholder resolver throw UnsupportedOperationException.
 */
package jetbrains.jetpass.service.bean

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.springframework.configuration.runtime.IServiceLocator
import jetbrains.springframework.configuration.runtime.PlaceholderResolver

import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.support.AbstractApplicationContext
import org.springframework.core.io.support.ResourcePatternResolver

import webr.framework.controller.WebLocalScope

@Suppress("Unused")
object DumbServiceLocator : IServiceLocator {
    override fun beanDefined(id: String): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * Fails if no Spring context is set or if the context is not a ResourcePatternResolver.
     */
    override fun getResourceLoader(): ResourcePatternResolver { return SpringUtils.getSpringContext() as ResourcePatternResolver }

    override fun getLocalBeansOfType(type: Class<*>) = emptyMap<String, Any>()

    override fun getBeansOfType(type: Class<*>) = emptyMap<String, Any>()

    override fun getBean(id: String): Any {
        // Throws if no Spring context exists; an unknown id fails inside Spring's getBean.
        return SpringUtils.getSpringContext()!!.getBean(id)
    }

    override fun init() {
    }

    override fun isFake() = false

    override fun getOptionalBean(id: String): Any? {
        // Returns null both when there is no context and when the id is not defined, instead of
        // throwing.
        return if (SpringUtils.getSpringContext()?.containsBean(id) == true) {
            SpringUtils.getSpringContext()?.getBean(id)
        } else {
            null
        }
    }

    override fun setTestBean(id: String, testBeanImplementation: Any) {
        throw UnsupportedOperationException()
    }

    override fun getResolver(): PlaceholderResolver {
        throw UnsupportedOperationException()
    }

    override fun close() {
    }

    override fun closeLocal() {
        // WebLocalScope.close is not accessible, so it is invoked reflectively to drop local-scope controllers
        val closeMethod = WebLocalScope::class.java.getDeclaredMethod("close", ConfigurableBeanFactory::class.java)
        closeMethod.setAccessible(true)
        // With a null receiver, close is invoked as a static method and given the bean factory of
        // the current context, which must be an AbstractApplicationContext.
        closeMethod.invoke(null, (SpringUtils.getSpringContext() as AbstractApplicationContext).beanFactory)
    }
}
