package vo.mapping

data class ServiceVO(
    val serviceId: String,
    val queryId: String,
    val ciTypeAlias: String,
    val ciMappingId: String,
    val ciMappingIdPrefix: String = "",
    val numberingId: String,
    val ci: List<CIColumnVO>,
    val attribute: List<AttributeVO> = listOf()
)

data class CIColumnVO(
    val ciColumn: String,
    val queryColumn: String
)

/**
 * A plain attribute reads queryColumn; a group-list attribute reads queryColumnList, one column
 * for each child attribute.
 */
data class AttributeVO(
    val mappingId: String,
    val type: String = "",
    val queryColumn: String? = null,
    val queryColumnList: List<QueryColumnVO>? = null
)

data class QueryColumnVO(
    val mappingId: String,
    val queryColumn: String
)
