// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.FilteringContext
import org.springframework.cglib.proxy.Enhancer
import org.springframework.cglib.proxy.NoOp
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.io.File
import java.net.URL
import java.util.jar.JarInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.servlet.ServletContext
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.getExtensionDelegate
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.jvm.isAccessible

/** Contributes extension properties (declared with the xd* delegates) to the entity types. */
interface XdModelPlugin {
    val typeExtensions: List<KProperty<*>>
}

/** The plugins a deployment registers with the model. */
interface XdModelPlugins {
    val plugins: List<XdModelPlugin>
}

/**
 * One entity type of the model: its entity type object, its super type's node and the property
 * and link delegates its class declares.
 */
class XdHierarchyNode(val entityType: XdEntityType<*>, val parentNode: XdHierarchyNode?) {
    val children = CopyOnWriteArrayList<XdHierarchyNode>()

    /** Delegates of the properties the class (and its classes up to the parent's) declares, by property name. */
    val ownDelegates: Map<String, XdPropertyDelegate<*, *>> by lazy {
        val all = XdModel.delegatesOf(entityType.entityClass)
        val parentClass = parentNode?.entityType?.entityClass
        val parentNames = if (parentClass == null) emptySet() else XdModel.delegatesOf(parentClass).keys
        val own = LinkedHashMap<String, XdPropertyDelegate<*, *>>()
        all.forEach { (name, d) -> if (name !in parentNames) own[name] = d }
        extensionDelegates.forEach { (name, d) -> own[name] = d }
        own
    }

    internal val extensionDelegates = ConcurrentHashMap<String, XdPropertyDelegate<*, *>>()

    val simpleProperties: Map<String, XdPropertyDelegate<*, *>> get() = ownDelegates.filterValues { it !is kotlinx.dnq.link.XdLink<*, *, *> }

    val linkProperties: Map<String, kotlinx.dnq.link.XdLink<*, *, *>>
        get() = ownDelegates.filterValues { it is kotlinx.dnq.link.XdLink<*, *, *> }.mapValues { it.value as kotlinx.dnq.link.XdLink<*, *, *> }

    override fun toString() = "XdHierarchyNode(${entityType.entityType})"
}

/**
 * The registry of the entity types: finds the classes (by classpath scan or as their companions
 * initialise), wraps entities in the class of their type and knows each class's delegates.
 */
object XdModel {
    private val pending = CopyOnWriteArrayList<XdEntityType<*>>()
    private val nodes = ConcurrentHashMap<String, XdHierarchyNode>()
    private val constructors = ConcurrentHashMap<Class<*>, Constructor<*>>()
    private val delegates = ConcurrentHashMap<Class<*>, Map<String, XdPropertyDelegate<*, *>>>()
    private val plugins = CopyOnWriteArrayList<XdModelPlugin>()

    internal fun registerLater(type: XdEntityType<*>) {
        pending.add(type)
    }

    @Synchronized
    private fun resolvePending() {
        while (pending.isNotEmpty()) {
            val type = pending.removeAt(0)
            register(type)
        }
    }

    /** Adds the entity type (and the types of its super classes) to the model. */
    @Synchronized
    fun register(type: XdEntityType<*>): XdHierarchyNode {
        nodes[type.entityType]?.let { return it }
        val parent = superTypeOf(type.entityClass)?.let { register(it) }
        val node = XdHierarchyNode(type, parent)
        nodes[type.entityType] = node
        parent?.children?.add(node)
        return node
    }

    private fun superTypeOf(clazz: Class<*>): XdEntityType<*>? {
        var c: Class<*>? = clazz.superclass
        while (c != null && c != XdEntity::class.java && XdEntity::class.java.isAssignableFrom(c)) {
            val type = entityTypeOfClass(c)
            if (type != null) return type
            c = c.superclass
        }
        return null
    }

    /** The entity type object (companion) of an entity class, or null if it has none. */
    fun entityTypeOfClass(clazz: Class<*>): XdEntityType<*>? {
        return try {
            clazz.kotlin.companionObjectInstance as? XdEntityType<*>
        } catch (e: UnsupportedOperationException) {
            null
        } catch (e: Error) {
            null
        }
    }

    /** All entity types, by entity type name. */
    val hierarchy: Map<String, XdHierarchyNode>
        get() {
            resolvePending()
            return HashMap(nodes)
        }

    operator fun get(entityType: String): XdHierarchyNode? {
        resolvePending()
        return nodes[entityType]
    }

    fun <T : XdEntity> getOrThrow(clazz: Class<T>): XdEntityType<T> {
        @Suppress("UNCHECKED_CAST")
        return entityTypeOfClass(clazz) as? XdEntityType<T>
                ?: throw IllegalArgumentException("${clazz.name} has no entity type companion")
    }

    /** The typed view of the entity, of the class of its type or of its nearest registered super type. */
    fun <T : XdEntity> toXd(entity: Entity): T {
        resolvePending()
        val node = nodeFor(entity.type) ?: throw XdWrapperNotFoundException(entity.type)
        @Suppress("UNCHECKED_CAST")
        return newInstance(node.entityType.entityClass, entity) as T
    }

    private fun nodeFor(type: String): XdHierarchyNode? {
        nodes[type]?.let { return it }
        val mmd = try {
            DnqUtils.getModelMetaData()
        } catch (e: IllegalStateException) {
            null
        }
        val emd = mmd?.getEntityMetaData(type) ?: return null
        for (t in emd.thisAndSuperTypes) {
            nodes[t]?.let { return it }
        }
        return null
    }

    /** An instance of the entity class over the entity. */
    fun <T : XdEntity> newInstance(clazz: Class<T>, entity: Entity): T {
        val constructor = constructors.getOrPut(clazz) {
            clazz.getDeclaredConstructor(Entity::class.java).also { it.isAccessible = true }
        }
        try {
            @Suppress("UNCHECKED_CAST")
            return constructor.newInstance(entity) as T
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * An instance of the entity class (or, for an abstract class, of a generated subclass) over a
     * template entity, whose properties record what is read instead of reading the store.
     */
    internal fun <T : XdEntity> newTemplate(clazz: Class<T>, template: TemplateEntityHandler): T {
        val entity = Proxy.newProxyInstance(XdModel::class.java.classLoader, arrayOf(TransientEntity::class.java), template) as Entity
        @Suppress("UNCHECKED_CAST")
        if (!Modifier.isAbstract(clazz.modifiers)) {
            return newInstance(clazz, entity)
        }
        // an abstract class: a registered concrete subclass carries the same delegates
        resolvePending()
        val concrete = nodes.values.map { it.entityType.entityClass }
                .firstOrNull { clazz.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
        if (concrete != null) {
            return newInstance(concrete, entity) as T
        }
        return run {
            val enhancer = Enhancer()
            enhancer.setSuperclass(clazz)
            enhancer.setClassLoader(clazz.classLoader)
            enhancer.setCallback(NoOp.INSTANCE)
            enhancer.create(arrayOf<Class<*>>(Entity::class.java), arrayOf<Any>(entity)) as T
        }
    }

    /** The property and link delegates of the entity class (and its super classes), by property name. */
    fun delegatesOf(clazz: Class<*>): Map<String, XdPropertyDelegate<*, *>> {
        delegates[clazz]?.let { return it }
        val result = LinkedHashMap<String, XdPropertyDelegate<*, *>>()
        @Suppress("UNCHECKED_CAST")
        val instance = newTemplate(clazz as Class<XdEntity>, TemplateEntityHandler(entityTypeOfClass(clazz)?.entityType ?: clazz.simpleName, null, emptyList()))
        val chain = ArrayList<Class<*>>()
        var c: Class<*>? = clazz
        while (c != null && c != XdEntity::class.java) {
            chain.add(0, c)
            c = c.superclass
        }
        for (k in chain) {
            for (field in k.declaredFields) {
                if (!field.name.endsWith("\$delegate") || Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                val d = field.get(instance) as? XdPropertyDelegate<*, *> ?: continue
                val name = field.name.removeSuffix("\$delegate")
                d.bind(name)
                result[name] = d
            }
        }
        delegates[clazz] = result
        return result
    }

    /** The delegate behind a property reference (member or extension), or null. */
    fun delegateOf(property: KProperty1<*, *>): XdPropertyDelegate<*, *>? {
        return try {
            if (property.extensionReceiverParameter != null) {
                property.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                ((property as KProperty1<Any?, Any?>).getExtensionDelegate() as? XdPropertyDelegate<*, *>)?.also { it.bind(property.name) }
            } else {
                val owner = property.instanceParameter?.type?.classifier as? KClass<*> ?: return null
                if (!XdEntity::class.java.isAssignableFrom(owner.java)) return null
                delegatesOf(owner.java)[property.name]
            }
        } catch (e: Exception) {
            null
        } catch (e: Error) {
            null
        }
    }

    /** The entity class that declares the property (the receiver of its reference), or null. */
    fun ownerOf(property: KProperty1<*, *>): Class<*>? = try {
        ((property.extensionReceiverParameter ?: property.instanceParameter)?.type?.classifier as? KClass<*>)?.java
    } catch (e: Error) {
        null
    }

    // ---- plugins and scanning

    fun withPlugins(modelPlugins: XdModelPlugins) {
        for (plugin in modelPlugins.plugins) {
            plugins.add(plugin)
            for (p in plugin.typeExtensions) {
                val property = p as? KProperty1<*, *> ?: continue
                val owner = ownerOf(property) ?: continue
                val type = entityTypeOfClass(owner) ?: continue
                val delegate = delegateOf(property) ?: continue
                register(type).extensionDelegates[property.name] = delegate
            }
        }
    }

    /** Registers the entity classes found in the class path entries (directories and jars). */
    fun scanURLs(name: String, urls: Array<URL>) {
        scan(urls.toList(), XdModel::class.java.classLoader)
    }

    /** Registers the entity classes found in WEB-INF/classes and WEB-INF/lib of the web application. */
    fun scanWebClasspath(servletContext: ServletContext) {
        val urls = ArrayList<URL>()
        servletContext.getResource("/WEB-INF/classes")?.let { urls.add(it) }
        servletContext.getResourcePaths("/WEB-INF/lib")?.forEach { path ->
            if (path.endsWith(".jar")) servletContext.getResource(path)?.let { urls.add(it) }
        }
        scan(urls, Thread.currentThread().contextClassLoader ?: XdModel::class.java.classLoader)
    }

    private fun scan(urls: Collection<URL>, loader: ClassLoader) {
        for (url in urls) {
            for (className in classNames(url)) {
                val clazz = try {
                    Class.forName(className, false, loader)
                } catch (e: Throwable) {
                    continue
                }
                if (clazz != XdEntity::class.java && XdEntity::class.java.isAssignableFrom(clazz)) {
                    entityTypeOfClass(clazz)?.let { register(it) }
                }
            }
        }
    }

    /** The names of the classes in a class path entry. */
    private fun classNames(url: URL): List<String> {
        val result = ArrayList<String>()
        val file = try {
            File(url.toURI())
        } catch (e: Exception) {
            null
        }
        if (file != null && file.isDirectory) {
            file.walkTopDown().filter { it.isFile && it.name.endsWith(".class") }.forEach {
                result.add(it.relativeTo(file).path.removeSuffix(".class").replace(File.separatorChar, '.'))
            }
        } else {
            url.openStream().use { stream ->
                JarInputStream(stream).use { jar ->
                    while (true) {
                        val entry = jar.nextJarEntry ?: break
                        if (!entry.isDirectory && entry.name.endsWith(".class")) {
                            result.add(entry.name.removeSuffix(".class").replace('/', '.'))
                        }
                    }
                }
            }
        }
        return result.filter { !it.endsWith("module-info") && !it.endsWith("package-info") }
    }
}

/** The entity behind a template instance: reads of its properties are recorded, not done. */
internal class TemplateEntityHandler(
        val type: String,
        val context: FilteringContext?,
        val path: List<kotlinx.dnq.link.XdLink<*, *, *>>
) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        return when (method.name) {
            "getType" -> type
            "toString" -> "template($type)"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            "isNew", "isRemoved", "isReadonly", "isSaved", "hasChanges" -> false
            else -> throw UnsupportedOperationException("Entity ${method.name} is not available while a query is being built")
        }
    }

    companion object {
        fun of(entity: Entity): TemplateEntityHandler? =
                if (Proxy.isProxyClass(entity.javaClass)) Proxy.getInvocationHandler(entity) as? TemplateEntityHandler else null
    }
}
