/*
 * A runtime exception that carries a machine-readable code next to its message; the companion
 * builds the one for unfinished migrations.
 */
package jetbrains.jetpass.hub2hub.dnq

class MigrationException(val code: String, message: String): RuntimeException(message) {
    companion object {
        val UNFINISHED_CODE: String = "hub-2-hub-unfinished-migrations"

        fun unfinishedExists(): MigrationException {
            return MigrationException(
                UNFINISHED_CODE,
                "You have unfinished migrations. Please finish or delete them to continue"
            )
        }
    }
}
