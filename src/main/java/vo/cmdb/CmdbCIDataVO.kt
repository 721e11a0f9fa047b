package vo.cmdb

import com.fasterxml.jackson.annotation.JsonAlias

/**
 * A cmdb_ci_data row: one attribute value of a CI.
 */
data class CmdbCIDataVO(
    @JsonAlias("ci_id") val ciId: String,
    @JsonAlias("attribute_id") val attributeId: String,
    val value: String? = null
)
