package vo.cmdb

/**
 * The rows of one service to create or to update; maxCINo is the last CI number handed out.
 */
data class ResultDataVO(
    val ciList: MutableList<CmdbCIVO> = mutableListOf(),
    val ciDataList: MutableList<CmdbCIDataVO> = mutableListOf(),
    val ciGroupListDataList: MutableList<CmdbCIGroupListDataVO> = mutableListOf(),
    var maxCINo: String = ""
)
