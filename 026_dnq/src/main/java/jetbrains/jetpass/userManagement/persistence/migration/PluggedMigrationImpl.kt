package jetbrains.jetpass.userManagement.persistence.migration

/**
 * One step of the migration of the service's data, plugged in as a Spring bean. It runs once per
 * database (its [name] is recorded when it has run), after the migration it is chained to
 * ([previousMigration]); see [MigrationContainer].
 */
abstract class PluggedMigrationImpl {
    /** The migration that must have run before this one; null for none. */
    var previousMigration: PluggedMigrationImpl? = null

    /** The name the migration is recorded under; a changed name makes it run again. */
    var name: String = javaClass.simpleName

    /** Changes the data; called in a transaction that is committed when it returns. */
    abstract fun apply()

    override fun toString(): String = name
}
