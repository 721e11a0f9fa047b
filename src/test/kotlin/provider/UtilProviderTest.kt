/*
 * getRenewalCINo raises the number after the last dash by one and keeps its zero-padded width, as
 * 0009 becomes 0010. When the number outgrows the width it widens, as 99 becomes 100, and an empty
 * value stays empty.
 */
package provider

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UtilProviderTest {
    @Test
    fun renewalCINoAdvancesTheLastPartKeepingItsWidth() {
        val utilProvider = UtilProvider()
        assertEquals("CI-2026-0010", utilProvider.getRenewalCINo("CI-2026-0009"))
        assertEquals("CI-2026-100", utilProvider.getRenewalCINo("CI-2026-99"))
        assertEquals("", utilProvider.getRenewalCINo(""))
    }
}
