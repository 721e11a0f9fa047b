/*
 * Checks SqlExecutor against the itsm database. Statements it opens must be closed while the
 * caller's connection stays open, the SQL log must show the last batch row with its values filled
 * in, and decimals must come back as numbers.
 */
package provider

import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.PreparedStatement
import manager.SyncFixture
import manager.service.ZeniusService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SqlExecutorTest {
    private val sqlExecutor = SqlExecutor(SyncFixture.config)

    @Test
    fun statementsAreClosedOnTheCallersConnectionAndTheLastBatchRowIsLogged() {
        val statements = mutableListOf<PreparedStatement>()
        ZeniusService.dbConnection.getConnection(SyncFixture.config.connections.first { it.id == "itsm" })!!.use { real ->
            real.autoCommit = false
            // The proxy forwards every call to the real connection and records each
            // PreparedStatement it hands out, so isClosed can be checked afterwards.
            val conn = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Connection::class.java)) { _, method, args ->
                method.invoke(real, *(args ?: arrayOf())).also { if (it is PreparedStatement) statements.add(it) }
            } as Connection

            assertTrue(sqlExecutor.executeBatch(conn, "UPDATE numbering_rule SET last_no = ? WHERE numbering_id = ?", listOf(listOf("CI-2026-0005", "CI-NUMBERING"))))
            assertTrue(sqlExecutor.executeUpdate(conn, "UPDATE numbering_rule SET last_no = 'CI-2026-0006'"))

            assertEquals(listOf(true, true), statements.map { it.isClosed })
        }
        assertEquals("UPDATE numbering_rule SET last_no = 'CI-2026-0005' WHERE numbering_id = 'CI-NUMBERING' ", sqlExecutor.getSqlLog())
    }

    @Test
    fun decimalsKeepTheirValue() {
        // 1234567.891 keeps all its digits, while -1e39 - 0.5 compares equal to -1.0E39 because a
        // double cannot hold the half.
        assertEquals(listOf(mapOf("small" to 1234567.891, "large" to -1.0E39)), SyncFixture.rows("itsm", "SELECT 1234567.891 AS small, -1e39 - 0.5 AS large"))
    }
}
