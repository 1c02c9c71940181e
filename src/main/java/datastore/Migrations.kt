package datastore

import kotlin.coroutines.Continuation

/** A data store, handed in by the caller: updateData(transform) replaces its data with transform(data). */
interface DataStore {
    suspend fun updateData(transform: suspend (Any?) -> Any?)
}

/** A migration of the stored data. */
interface DataMigration {
    suspend fun shouldMigrate(data: Any?): Boolean

    suspend fun migrate(data: Any?): Any?

    suspend fun cleanUp()
}

/** Runs each migration that wants the data and collects its clean-up; [continuation] is unused. */
class MigrationTransform(
    private val migrations: List<*>,
    private val cleanUps: MutableList<suspend () -> Unit>,
    continuation: Continuation<*>?
) : suspend (Any?) -> Any? {
    override suspend fun invoke(data: Any?): Any? {
        var current = data
        for (migration in migrations) {
            migration as DataMigration
            if (migration.shouldMigrate(current)) {
                cleanUps.add { migration.cleanUp() }
                current = migration.migrate(current)
            }
        }
        return current
    }
}
