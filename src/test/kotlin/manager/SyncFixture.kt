/*
 * Loads the configuration and mapping once for all tests and gives them raw SQL helpers on either
 * database, chosen by connection id.
 */
package manager

import java.io.File
import manager.service.ZeniusService
import provider.SqlExecutor
import vo.config.ConfigVO
import vo.mapping.MappingVO

/**
 * The example settings read as main reads them, and the stand-in databases that stubs/start.sh
 * started, loaded afresh for each test.
 */
object SyncFixture {
    val config: ConfigVO = readConfig()
    val mapping: MappingVO = readMapping()

    fun reload() {
        load("itsm", "src/main/resources/itsm_schema.sql", "stubs/itsm_data.sql")
        load("ems", "stubs/ems_data.sql")
    }

    fun execute(db: String, sql: String) {
        ZeniusService.dbConnection.getConnection(connection(db))!!.use { it.createStatement().execute(sql) }
    }

    fun rows(db: String, sql: String): List<Map<String, Any?>> = SqlExecutor(config).executeQuery(connection(db), sql)

    /**
     * column takes only each row's first value, so its queries select a single column.
     */
    fun column(db: String, sql: String): List<Any?> = rows(db, sql).map { it.values.first() }

    private fun load(db: String, vararg files: String) {
        // Dropping and recreating the public schema removes every table before the schema and data
        // scripts run together in one statement.
        execute(db, "DROP SCHEMA public CASCADE; CREATE SCHEMA public;" + files.joinToString("\n") { File(it).readText() })
    }

    private fun connection(db: String) = config.connections.first { it.id == db }
}
