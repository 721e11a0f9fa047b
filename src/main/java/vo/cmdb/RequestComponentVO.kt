/*
 * One componentId and value pair, as found in a document's defaultComponentValue list.
 */
package vo.cmdb

data class RequestComponentVO(
    val componentId: String,
    val value: String
)
