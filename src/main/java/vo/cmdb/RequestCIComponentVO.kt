/*
 * The component payload of one CI in a posted document; values holds nested JSON such as
 * ciAttributes.
 */
package vo.cmdb

data class RequestCIComponentVO(
    val ciId: String,
    val componentId: String,
    val values: Map<String, Any?>,
    val instanceId: String
)
