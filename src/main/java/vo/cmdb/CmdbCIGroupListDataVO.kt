package vo.cmdb

import com.fasterxml.jackson.annotation.JsonAlias

/**
 * A cmdb_ci_group_list_data row: one child attribute value of a group-list entry.
 */
data class CmdbCIGroupListDataVO(
    @JsonAlias("ci_id") val ciId: String,
    @JsonAlias("attribute_id") val attributeId: String,
    @JsonAlias("c_attribute_id") val cAttributeId: String?,
    @JsonAlias("c_attribute_seq") val cAttributeSeq: Int,
    @JsonAlias("c_value") val cValue: String? = null
)
