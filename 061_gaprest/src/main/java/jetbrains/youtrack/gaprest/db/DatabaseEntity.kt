package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.db.helpers.BooleanWrapper
import jetbrains.youtrack.gaprest.db.helpers.ByteWrapper
import jetbrains.youtrack.gaprest.db.helpers.IntWrapper
import jetbrains.youtrack.gaprest.db.helpers.LongWrapper
import jetbrains.youtrack.gaprest.db.helpers.StringWrapper
import jetbrains.youtrack.gaprest.db.helpers.StringWrapperNullable
import jetbrains.youtrack.gaprest.db.helpers.TextWrapper

/**
 * A REST entity over a stored entity of the database. An instance made by XodusDatabase.wrap is
 * attached to its stored entity, whose id is the REST id; an instance read from a request (a POJO)
 * is attached to nothing and gives the values sent. The value properties declared with the
 * builders of DelegateProvider (integer(), string(), ...) are stored as properties of the stored
 * entity under the name of the property (or the one given with by()).
 */
abstract class DatabaseEntity : DelegateProvider<DatabaseEntity>() {
    private var attached: TransientEntity? = null

    /**
     * The stored entity; IllegalStateException when this entity is attached to none.
     */
    @get:JsonIgnore
    open val entity: TransientEntity
        get() = attached ?: throw IllegalStateException("${sourceClazz().name} is not attached to a stored entity")

    /**
     * Attaches this entity to the stored entity.
     */
    fun _setEntity(entity: TransientEntity) {
        attached = entity
    }

    override val id: String
        get() = entity.toIdString()

    /**
     * The database entity type this class is for: the first of its class and superclasses whose
     * name (without "Impl") is an entity type of the model, else the type of the stored entity,
     * else the class name.
     */
    @get:JsonIgnore
    open val entityType: String
        get() {
            val modelMetaData = DnqUtils.getTransientStore().modelMetaData
            var c: Class<*>? = sourceClazz()
            while (c != null && DatabaseEntity::class.java.isAssignableFrom(c)) {
                val name = XodusDatabase.getName(c)
                if (modelMetaData?.getEntityMetaData(name) != null) return name
                c = c.superclass
            }
            return attached?.type ?: XodusDatabase.getName(sourceClazz())
        }

    /**
     * Creates a new stored entity of entityType in the current session, for a new instance of
     * this class. Subclasses whose entities are made from arguments override it.
     */
    open fun constructor(vararg args: Any): TransientEntity {
        if (args.isNotEmpty()) {
            throw IllegalArgumentException("${sourceClazz().name} has no constructor with ${args.size} parameters")
        }
        val session = DnqUtils.getCurrentTransientSession()
                ?: throw IllegalStateException("There is no transient session to create ${entityType} in")
        return session.newEntity(entityType)
    }

    /**
     * The search query this entity stands for: query when given, else the one sent with this
     * entity in a request (as "$query"), else an empty string.
     */
    fun applyQuery(query: String?): String = query ?: sentValue(QUERY_PROPERTY)?.toString() ?: ""

    /**
     * The limit ("$top", a number) and the filter query ("$filter") sent with
     * this entity in a request; both are undefined for an entity that was not read from a request.
     */
    @get:JsonIgnore
    val limitAndFilter: LimitAndFilter
        get() = LimitAndFilter(
                Defined.ofNullable(sentValue(LIMIT_PROPERTY)?.let { if (it is Number) it.toInt() else it.toString().toInt() }),
                Defined.ofNullable(sentValue(FILTER_PROPERTY)?.toString()))

    /**
     * The value sent under name in the request this entity was read from; null when it was not
     * read from a request or the value was not sent.
     */
    private fun sentValue(name: String): Any? = (this as? POJO)?.map?.get(name)

    override fun <R : Entity> doCreateIntWrapper(initializer: (() -> Int)?): Delegate<R, Int> = IntWrapper(simple(), initializer)

    override fun <R : Entity> doCreateByteWrapper(initializer: (() -> Byte)?): Delegate<R, Byte> = ByteWrapper(simple(), initializer)

    override fun <R : Entity> doCreateBooleanWrapper(initializer: (() -> Boolean)?): Delegate<R, Boolean> = BooleanWrapper(simple(), initializer)

    override fun <R : Entity> doCreateLongWrapper(initializer: (() -> Long)?): Delegate<R, Long> = LongWrapper(simple(), initializer)

    override fun <R : Entity> doCreateStringWrapper(initializer: (() -> String)?): Delegate<R, String> = StringWrapper(simple(), initializer)

    override fun <R : Entity> doCreateStringWrapperNullable(): Delegate<R, String?> = StringWrapperNullable(simple())

    override fun <R : Entity> doCreateTextWrapper(): Delegate<R, String> = TextWrapper(simple())

    companion object {
        /**
         * The names under which a request may send, with an entity, a search query, a limit and a
         * filter query; they are not properties of the entity.
         */
        const val QUERY_PROPERTY = "\$query"
        const val LIMIT_PROPERTY = "\$top"
        const val FILTER_PROPERTY = "\$filter"
    }
}
