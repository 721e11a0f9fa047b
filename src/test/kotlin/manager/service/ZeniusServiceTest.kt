/*
 * Checks how mapping ids split against stored CIs. An id counts as existing when its prefixed form
 * is stored: EMS_B is stored, so B exists. A and C are new, and EMS_A is new too, since EMS_EMS_A
 * is not stored.
 */
package manager.service

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import vo.cmdb.CmdbCIVO
import vo.mapping.CIColumnVO
import vo.mapping.ServiceVO

class ZeniusServiceTest {
    @Test
    fun mappingIdsSplitIntoNewAndExistingByTheirPrefixedId() {
        val service = ServiceVO("svc", "query", "server", "server_id", "EMS_", "rule", listOf(CIColumnVO("name", "host_name")))
        val stored = listOf(CmdbCIVO("ci-1", "CI-1-1", "web", "Web", "use", "type", "EMS_B"))
        val mappingIds = linkedSetOf("A", "B", "C", "EMS_A")

        assertEquals(setOf("A", "C", "EMS_A"), ZeniusService().getNewMappingIds(service, mappingIds, stored))
        assertEquals(setOf("B"), ZeniusService().getExistMappingIds(service, mappingIds, stored))
    }
}
