package vo.cmdb

/**
 * One document posted to the ITSM document API.
 */
data class RequestDocumentVO(
    val documentId: String,
    val assigneeUserId: String,
    val defaultOperationId: String,
    val defaultComponentValue: List<RequestComponentVO>
) {
    var ciData: List<CmdbCIVO> = listOf()
    var ciComponentData: List<RequestCIComponentVO> = listOf()
}
