/*
 * Pairs one service's rows to create with its rows to update.
 */
package vo.cmdb

data class ResultVO(
    val service: String,
    val createData: ResultDataVO,
    val updateData: ResultDataVO
)
