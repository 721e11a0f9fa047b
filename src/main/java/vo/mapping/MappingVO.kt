package vo.mapping

/**
 * mappingJson.json: where the results go (target) and how each service maps its query to CIs.
 */
data class MappingVO(
    val target: String,
    val services: List<ServiceVO>,
    val document: DocumentVO = DocumentVO()
)

data class DocumentVO(
    val documentId: String = "",
    val assigneeId: String = "",
    val targetComponentId: String = "",
    val unit: String = "",
    val title: TitleVO = TitleVO(),
    val default: Map<String, Any?> = mapOf()
)

data class TitleVO(
    val componentId: String = "",
    val content: String = ""
)
