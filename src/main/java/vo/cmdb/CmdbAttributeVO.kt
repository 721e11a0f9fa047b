/*
 * Describes one CMDB attribute. The JsonAlias names let Jackson fill it from snake_case column
 * names such as attribute_id as well as from the property names.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonAlias

data class CmdbAttributeVO(
    @JsonAlias("attribute_id") val attributeId: String,
    @JsonAlias("attribute_name") val attributeName: String?,
    @JsonAlias("attribute_desc") val attributeDesc: String?,
    @JsonAlias("attribute_type") val attributeType: String?,
    @JsonAlias("attribute_text") val attributeText: String?,
    @JsonAlias("attribute_value") val attributeValue: String?,
    @JsonAlias("mapping_id") val mappingId: String?
)
