/*
 * Checks that getQuery fills a set of ids into the query's placeholder as quoted literals,
 * doubling any embedded quote. An empty set leaves the placeholder as ?, and an unknown id throws
 * "Query does not exist" with or without ids.
 */
package provider.sql

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class QueryProviderTest {
    private val queryProvider = QueryProvider()

    @Test
    fun listOfIdsIsQuotedIntoEveryPlaceholder() {
        assertEquals("SELECT type_id, class_id FROM cmdb_type WHERE type_alias IN ('server', 'O''Neil')",
            queryProvider.getQuery("get.type.in.alias", linkedSetOf("server", "O'Neil")))
        assertEquals("SELECT type_id, class_id FROM cmdb_type WHERE type_alias IN (?)",
            queryProvider.getQuery("get.type.in.alias", setOf()))
    }

    @Test
    fun missingQueryIdThrows() {
        val error = assertThrows(Exception::class.java) { queryProvider.getQuery("no.such.query") }
        assertEquals("Query does not exist", error.message)
        assertThrows(Exception::class.java) { queryProvider.getQuery("no.such.query", setOf("a")) }
    }
}
