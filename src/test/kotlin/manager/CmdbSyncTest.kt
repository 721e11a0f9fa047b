package manager

import manager.SyncFixture.column
import manager.SyncFixture.config
import manager.SyncFixture.execute
import manager.SyncFixture.mapping
import manager.SyncFixture.rows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.postgresql.util.PSQLException
import org.springframework.web.client.HttpClientErrorException

class CmdbSyncTest {
    /**
     * Lists every table a run may write; snapshot compares all of them, so any stray write shows
     * up.
     */
    private val cmdbTables = listOf("cmdb_ci", "cmdb_ci_data", "cmdb_ci_group_list_data", "cmdb_ci_history",
        "cmdb_ci_data_history", "cmdb_ci_group_list_data_history", "if_cmdb_ci", "if_cmdb_ci_data",
        "if_cmdb_ci_group_list_data", "numbering_rule")

    @BeforeEach
    fun reload() = SyncFixture.reload()

    /**
     * In PostgreSQL, ORDER BY the table name sorts by the whole row as a composite value, which
     * keeps each table's string stable from run to run.
     */
    private fun snapshot(tables: List<String> = cmdbTables) = tables.associateWith { rows("itsm", "SELECT * FROM $it ORDER BY $it").toString() }

    @Test
    fun firstRunCreatesTheCIsWithNewNumbers() {
        main(arrayOf())

        // The two ems servers get consecutive numbers from the rule and mapping ids prefixed with
        // EMS_. Ordering by ci_no makes the list deterministic.
        assertEquals(listOf("CI-2026-0001:web-01:EMS_SRV-001", "CI-2026-0002:db-01:EMS_SRV-002"),
            column("itsm", "SELECT ci_no || ':' || ci_name || ':' || mapping_id FROM cmdb_ci ORDER BY ci_no"))
        // last_no holds the highest number handed out, which is CI-2026-0002 after two creations.
        assertEquals(listOf("CI-2026-0002"), column("itsm", "SELECT last_no FROM numbering_rule"))
        assertEquals(listOf("4", "8", "Debian 12", "Debian 12"),
            column("itsm", "SELECT value FROM cmdb_ci_data WHERE value IS NOT NULL ORDER BY value"))
        // The self-join pairs each disk's name with its size by c_attribute_seq. For web-01 this
        // gives seq 0 sda 100 and seq 1 sdb 500.
        assertEquals(listOf("0:sda:100", "1:sdb:500"), column("itsm",
            """SELECT n.c_attribute_seq || ':' || n.c_value || ':' || s.c_value FROM cmdb_ci_group_list_data n
               JOIN cmdb_ci_group_list_data s ON s.ci_id = n.ci_id AND s.c_attribute_seq = n.c_attribute_seq
               JOIN cmdb_ci c ON c.ci_id = n.ci_id
               WHERE c.ci_name = 'web-01' AND n.c_attribute_id = 'ATTR-DISK-NAME' AND s.c_attribute_id = 'ATTR-DISK-SIZE'
               ORDER BY 1"""))
        // Each cmdb_ table must have as many rows as its if_cmdb_ twin, since a run writes both.
        for (table in listOf("ci", "ci_data", "ci_group_list_data")) {
            assertEquals(column("itsm", "SELECT count(*) FROM cmdb_$table"), column("itsm", "SELECT count(*) FROM if_cmdb_$table"))
        }
    }

    @Test
    fun changedSourceRowIsArchivedAndRewrittenAndTheOtherCILeftAlone() {
        main(arrayOf())
        val webBefore = rows("itsm", "SELECT * FROM cmdb_ci WHERE ci_name = 'web-01'")
        // Only SRV-002 (db-01) changes: its os_name, and its disk size from 200 to 250, as the
        // history assertion shows.
        execute("ems", "UPDATE ems_server SET os_name = 'Debian 13', disk_size = 250 WHERE server_id = 'SRV-002'")

        main(arrayOf())

        // The old db-01 row moves to history with seq 1 and keeps its CI number.
        assertEquals(listOf("1:db-01:CI-2026-0002"), column("itsm", "SELECT seq || ':' || ci_name || ':' || ci_no FROM cmdb_ci_history"))
        assertEquals(listOf("1:Debian 12"), column("itsm", "SELECT seq || ':' || value FROM cmdb_ci_data_history WHERE attribute_id = 'ATTR-OS'"))
        assertEquals(listOf("1:200"), column("itsm", "SELECT seq || ':' || c_value FROM cmdb_ci_group_list_data_history WHERE c_attribute_id = 'ATTR-DISK-SIZE'"))
        // Both the live and the if_ tables now hold web-01's Debian 12 next to db-01's new Debian
        // 13. The disk sizes are web-01's 100 and 500 plus db-01's 250.
        for (prefix in listOf("", "if_")) {
            assertEquals(listOf("Debian 12", "Debian 13"), column("itsm", "SELECT value FROM ${prefix}cmdb_ci_data WHERE attribute_id = 'ATTR-OS' ORDER BY value"))
            assertEquals(listOf("100", "250", "500"), column("itsm", "SELECT c_value FROM ${prefix}cmdb_ci_group_list_data WHERE c_attribute_id = 'ATTR-DISK-SIZE' ORDER BY c_value"))
        }
        // Compares the full web-01 row, which shows that the unchanged CI was not rewritten.
        assertEquals(webBefore, rows("itsm", "SELECT * FROM cmdb_ci WHERE ci_name = 'web-01'"))
        // An update-only run hands out no number, so the rule keeps the last one.
        assertEquals(listOf("CI-2026-0002"), column("itsm", "SELECT last_no FROM numbering_rule"))
    }

    @Test
    fun runWithNothingChangedWritesNothing() {
        main(arrayOf())
        val before = snapshot()

        main(arrayOf())

        // Equal snapshots mean the second run found every row equal to the stored one and wrote
        // nothing, not even history.
        assertEquals(before, snapshot())
    }

    @Test
    fun failingBatchLeavesNothingCommitted() {
        // Dropping this table makes the group-list insert fail. The snapshot leaves the table out
        // because it no longer exists.
        execute("itsm", "DROP TABLE cmdb_ci_group_list_data")
        val before = snapshot(cmdbTables - "cmdb_ci_group_list_data")

        main(arrayOf())

        // No CI, data, history or numbering change may survive, because all writes of the run roll
        // back together.
        assertEquals(before, snapshot(cmdbTables - "cmdb_ci_group_list_data"))
    }

    @Test
    fun missingDescriptionIsStoredAndArchivedAsNull() {
        // db-01 is created with a null description; the change below then pushes that row into
        // history on the second run.
        execute("ems", "UPDATE ems_server SET description = NULL WHERE server_id = 'SRV-002'")
        main(arrayOf())
        execute("ems", "UPDATE ems_server SET os_name = 'Debian 13' WHERE server_id = 'SRV-002'")

        main(arrayOf())

        // ci_desc stays SQL NULL in history as well; ci_icon is carried over from the stored row.
        assertEquals(listOf("db-01:true:server.png"), column("itsm", "SELECT ci_name || ':' || (ci_desc IS NULL) || ':' || ci_icon FROM cmdb_ci_history"))
        // ATTR-DISK, the group-list parent, and ATTR-OWNER are the attributes archived with null
        // values.
        assertEquals(listOf("ATTR-DISK", "ATTR-OWNER"), column("itsm", "SELECT attribute_id FROM cmdb_ci_data_history WHERE value IS NULL ORDER BY 1"))
        assertEquals(listOf(0L), column("itsm", "SELECT count(*) FROM cmdb_ci_group_list_data_history WHERE c_attribute_desc IS NOT NULL"))
    }

    @Test
    fun unknownNumberingRuleFailsTheRunBeforeAnyCIIsWritten() {
        val service = mapping.services[0].copy(numberingId = "NO-SUCH-RULE")
        val before = snapshot()

        // executeManager lets the HttpClientErrorException escape. The unchanged snapshot shows
        // the number is requested before anything is written.
        assertThrows(HttpClientErrorException::class.java) { ZeniusManager(config, mapping.copy(services = listOf(service))).executeManager() }

        assertEquals(before, snapshot())
    }

    @Test
    fun failedBatchOfAnEarlierServiceIsNotHiddenByALaterOne() {
        // The second service copies the first with the COPY_ prefix, so each run processes the
        // same two servers twice under different mapping ids.
        val services = mapping.copy(services = listOf(mapping.services[0], mapping.services[0].copy(serviceId = "copy", ciMappingIdPrefix = "COPY_")))
        // The CHECK makes any write of the value Debian 13 fail.
        execute("itsm", "ALTER TABLE cmdb_ci_data ADD CHECK (value <> 'Debian 13')")
        execute("ems", "UPDATE ems_server SET os_name = 'Debian 13' WHERE server_id = 'SRV-002'")
        // Both services would insert db-01 with Debian 13, which the CHECK refuses, so this first
        // run must commit nothing for either service.
        val empty = snapshot()
        ZeniusManager(config, services).executeManager()
        assertEquals(empty, snapshot())

        // With every server back on Debian 12, both services can create their CIs.
        execute("ems", "UPDATE ems_server SET os_name = 'Debian 12'")
        ZeniusManager(config, services).executeManager()
        execute("ems", "UPDATE ems_server SET os_name = 'Debian 13' WHERE server_id = 'SRV-002'")
        val created = snapshot()
        // Now only the update batches write Debian 13, and both services hit the CHECK. Every
        // table must stay exactly as it was after the create run.
        ZeniusManager(config, services).executeManager()
        assertEquals(created, snapshot())
    }

    @Test
    fun emptySourceChangesNothingAndAFailingSourceQueryFailsTheRun() {
        // An empty source yields no CIs, so nothing is written.
        execute("ems", "DELETE FROM ems_server")
        val before = snapshot()
        main(arrayOf())
        assertEquals(before, snapshot())

        execute("ems", "DROP TABLE ems_server")
        // Once the source table is gone, the query error propagates out of main as a PSQLException
        // instead of being swallowed.
        assertThrows(PSQLException::class.java) { main(arrayOf()) }
    }
}
