package manager

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import manager.SyncFixture.column
import manager.SyncFixture.config
import manager.SyncFixture.mapping
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.web.client.HttpClientErrorException
import provider.UtilProvider
import vo.config.ConfigVO
import vo.mapping.MappingVO

class DocumentSyncTest {
    private val documentFolder = File("/tmp/zenius-stubs/documents")

    @BeforeEach
    fun reload() {
        SyncFixture.reload()
        documentFolder.listFiles()?.forEach { it.delete() }
    }

    /**
     * Builds a document mapping from copies of the first service, each with its own serviceId and
     * prefix so their CIs stay distinct. For example, services = 2 gives svc-1 with S1_ and svc-2
     * with S2_.
     */
    private fun run(unit: String, services: Int = 1, config: ConfigVO = SyncFixture.config) {
        val service = mapping.services[0]
        val documentMapping = MappingVO("document", (1..services).map { service.copy(serviceId = "svc-$it", ciMappingIdPrefix = "S${it}_") },
            mapping.document.copy(unit = unit))
        ZeniusManager(config, documentMapping).executeManager()
    }

    /** Every document the stand-in accepted, in the order they were posted. */
    private fun documents(): List<JsonNode> =
        (documentFolder.listFiles() ?: arrayOf()).sorted().flatMap { ObjectMapper().readTree(it).toList() }

    /**
     * Returns the first cell of a count query. PostgreSQL's count(*) arrives as a Long, hence the
     * comparisons with 2L and 6L.
     */
    private fun count(table: String) = column("itsm", "SELECT count(*) FROM $table")[0]

    @Test
    fun serviceUnitWritesTheIFTablesAndPostsOneDocumentWithTheToken() {
        run("service")

        assertEquals(2L, count("if_cmdb_ci"))
        assertEquals(6L, count("if_cmdb_ci_group_list_data"))
        assertEquals(listOf("CI-2026-0002"), column("itsm", "SELECT last_no FROM numbering_rule"))
        // The live cmdb_ tables stay empty under the document target.
        assertEquals(0L, count("cmdb_ci") as Long + count("cmdb_ci_data") as Long + count("cmdb_ci_group_list_data") as Long)

        val document = documents().single()
        assertEquals("DOC-CI-REGISTER", document["documentId"].asText())
        assertEquals(listOf("web-01:register", "db-01:register"), document["ciData"].map { "${it["ciName"].asText()}:${it["actionType"].asText()}" })
        val defaults = document["defaultComponentValue"].associate { it["componentId"].asText() to it["value"].asText() }
        assertEquals("EMS CI synchronization_svc-1", defaults["COMP-TITLE"])
        assertEquals("zenius-batch", defaults["COMP-REQUESTER"])
        // The request date is generated at run time, so the test only checks that it lies within a
        // minute of now.
        assertTrue(Duration.between(LocalDateTime.parse(defaults["COMP-REQUEST-DATE"]), LocalDateTime.now()).abs().seconds < 60)

        val web = document["ciComponentData"][0]
        assertEquals(document["ciData"][0]["ciId"], web["ciId"])
        val attributes = web["values"]["ciAttributes"].associateBy { it["id"].asText() }
        assertEquals("Debian 12", attributes["ATTR-OS"]!!["value"].asText())
        assertEquals("4", attributes["ATTR-CPU"]!!["value"].asText())
        // Group-list children are listed per child attribute: first the names sda and sdb at seq 0
        // and 1, then the sizes 100 and 500.
        assertEquals(listOf("sda:0", "sdb:1", "100:0", "500:1"),
            attributes["ATTR-DISK"]!!["childAttributes"].map { "${it["value"].asText()}:${it["seq"].asInt()}" })
    }

    @Test
    fun processingUnitSendsOneDocumentForAllServicesAndCIUnitOnePerCI() {
        run("processing", services = 2)
        // Two services times two servers give one document carrying four CIs.
        assertEquals(listOf(4), documents().map { it["ciData"].size() })

        // Clears the tables and the posted files before the second half of the test.
        reload()
        run("ci")
        // The ci unit sends one document per CI, in source order.
        assertEquals(listOf("web-01", "db-01"), documents().map { it["ciData"].single()["ciName"].asText() })
    }

    @Test
    fun refusedCredentialsLeaveNothingCommitted() {
        val accessToken = config.options.accessToken.copy(userId = UtilProvider().getEncrypt("intruder"))

        assertThrows(HttpClientErrorException::class.java) {
            run("service", config = config.copy(options = config.options.copy(accessToken = accessToken)))
        }

        assertEquals(0L, count("if_cmdb_ci"))
        // last_no stays at the loaded CI-2026-0000, so no number is committed when the token is
        // refused.
        assertEquals(listOf("CI-2026-0000"), column("itsm", "SELECT last_no FROM numbering_rule"))
        assertEquals(listOf<JsonNode>(), documents())
    }

    @Test
    fun refusedPostIsRolledBackAndLeavesNoTransactionOpen() {
        run("service", config = config.copy(options = config.options.copy(documentApiUrl = "http://127.0.0.1:18080/no-such-api")))

        assertEquals(0L, count("if_cmdb_ci"))
        assertEquals(listOf(0L), column("itsm", "SELECT count(*) FROM pg_stat_activity WHERE state = 'idle in transaction'"))
    }
}
