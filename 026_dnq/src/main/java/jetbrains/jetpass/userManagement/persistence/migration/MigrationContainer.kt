package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import mu.KLogging

/**
 * Runs the migrations plugged in as Spring beans ([PluggedMigrationImpl]) that have not run on
 * this database yet: each after the migration it is chained to, each in a transaction of its
 * own. The names of the migrations that ran are kept in the store ([APPLIED_MIGRATION_TYPE]), so a
 * migration runs once per database.
 */
open class MigrationContainer {
    /** The migrations to run; by default every [PluggedMigrationImpl] bean of the Spring context. */
    var migrations: Collection<PluggedMigrationImpl>? = null

    open fun applyAll() {
        val all = migrations
                ?: SpringUtils.getSpringContext()?.getBeansOfType(PluggedMigrationImpl::class.java)?.values
                ?: emptyList()
        for (migration in order(all)) {
            val applied = legacyTransactional { txn ->
                !txn.find(APPLIED_MIGRATION_TYPE, NAME_PROPERTY, migration.name).isEmpty
            }
            if (applied) continue
            logger.info { "Applying migration ${migration.name}" }
            legacyTransactional(isNew = true) { txn ->
                migration.apply()
                txn.newEntity(APPLIED_MIGRATION_TYPE).setProperty(NAME_PROPERTY, migration.name)
            }
        }
    }

    /**
     * The migrations, each after the one it is chained to (a predecessor that is not among them
     * is taken to have run); otherwise in the order given.
     */
    private fun order(migrations: Collection<PluggedMigrationImpl>): List<PluggedMigrationImpl> {
        val given = migrations.toSet()
        val result = LinkedHashSet<PluggedMigrationImpl>()
        fun visit(migration: PluggedMigrationImpl, path: MutableSet<PluggedMigrationImpl>) {
            if (migration in result) return
            if (!path.add(migration)) throw IllegalStateException("Migrations are chained in a cycle: $path")
            migration.previousMigration?.takeIf { it in given }?.let { visit(it, path) }
            path.remove(migration)
            result.add(migration)
        }
        migrations.forEach { visit(it, LinkedHashSet()) }
        return result.toList()
    }

    companion object : KLogging() {
        const val APPLIED_MIGRATION_TYPE = "JPAppliedMigration"
        const val NAME_PROPERTY = "name"
    }
}
