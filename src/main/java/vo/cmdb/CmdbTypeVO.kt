/*
 * Pairs a CI type id with its class id; Jackson maps snake_case columns onto both nullable fields.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonAlias

data class CmdbTypeVO(
    @JsonAlias("type_id") val typeId: String?,
    @JsonAlias("class_id") val classId: String?
)
