package vo.cmdb

/**
 * A child attribute of a group-list attribute: attributeId is the group-list parent and
 * cAttributeId the child.
 */
data class CmdbAttributeGroupVO(
    val mappingId: String?,
    val attributeId: String,
    val cAttributeId: String,
    val attributeName: String?,
    val attributeDesc: String?,
    val attributeType: String?,
    val attributeText: String?,
    val attributeValue: String?
)
