package vo.cmdb

import com.fasterxml.jackson.annotation.JsonAlias

/**
 * A cmdb_ci row. Equality covers every constructor property, so a row built from the source
 * query equals the stored one when nothing has changed.
 */
data class CmdbCIVO(
    @JsonAlias("ci_id") val ciId: String,
    @JsonAlias("ci_no") val ciNo: String,
    @JsonAlias("ci_name") val ciName: String,
    @JsonAlias("ci_desc") val ciDesc: String?,
    @JsonAlias("ci_status") val ciStatus: String,
    @JsonAlias("type_id") val typeId: String,
    @JsonAlias("mapping_id") val mappingId: String,
    val interlink: Boolean = true,
    @JsonAlias("action_type") var actionType: String? = null
)
