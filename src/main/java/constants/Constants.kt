/*
 * Holds shared constants: the names of the configuration, mapping and query files, a default
 * timeout, an HTTP header key, and enums that wrap fixed strings. Every enum keeps its string in
 * one property: value on all of them except ERROR, which uses msg. The enums name connections,
 * error messages, query keys, save types, encryption settings and mapping terms, so callers can
 * pass a typed constant and read its string only where one is needed.
 */
package constants

/**
 * A singleton object, so const vals are compile-time constants that can also be used in
 * annotations and when branches.
 */
object Constants {
    const val CONFIG_FILE = "configuration.yml"
    const val MAPPING_FILE = "mappingJson.json"
    const val QUERY_FILE = "zeniusQuery.xml"

    /**
     * A plain Int; the unit comes only from the name, so callers must apply it as seconds
     * themselves.
     */
    const val DEFAULT_TIMEOUT_SEC = 10
    /**
     * "Authorization" is the standard HTTP request header that carries credentials.
     */
    const val API_TOKEN_KEY = "Authorization"

    /**
     * Values are lowercase keys; for example, ITSM.value is "itsm".
     */
    enum class Connection(val value: String) {
        ITSM("itsm"),
        EMS("ems")
    }
    /**
     * The text is in msg, not value, so code that reads .value on the other enums will not compile
     * against ERROR.
     */
    enum class ERROR(val msg: String) {
        CONFIG_FILE_NOT_FOUND("Configuration file does not exist"),
        FAILED_GET_CONNECTION("Failed to get connection"),
        FAILED_GET_OPTIONS("Failed to get options"),
        FAILED_CLOSE_CONNECTION("Failed to close connection"),
        NOT_FOUND_QUERY("Query does not exist"),
        FAILED_CMDB_SAVE("Failed to CMDB save"),
        FAILED_IF_CMDB_SAVE("Failed to IF_CMDB save"),
        FAILED_API_DOCUMENT("Failed to Api Document Call"),
        NOT_FOUND_CMDB_TYPE("CMDB Type does not exist"),
        NOT_FOUND_CLASS_CMDB_ATTRIBUTE("CMDB class attribute does not exist"),
        NOT_FOUND_TARGET("Mapping target does not exist")
    }
    /**
     * Dotted string keys; IFQuery below repeats several of them with an "if." prefix.
     */
    enum class Query(val value: String) {
        CI_INSERT("ci.insert"),
        CI_UPDATE("ci.update"),
        CI_DATA_INSERT("ci.data.insert"),
        CI_DATA_DELETE("ci.data.delete"),
        CI_GROUP_LIST_DATA_INSERT("ci.group.list.data.insert"),
        CI_GROUP_LIST_DATA_DELETE("ci.group.list.data.delete"),
        CI_HISTORY_INSERT("ci.history.insert"),
        CI_DATA_HISTORY_INSERT("ci.data.history.insert"),
        CI_GROUP_LIST_DATA_HISTORY_INSERT("ci.group.list.data.history.insert"),
        CI_NUMBERING_UPDATE("ci.numbering.update")
    }
    enum class DocumentQuery(val value: String) {
        GET_CI_ALL_ATTR_IN_ALIAS("get.ci.all.attr.in.alias"),
        GET_CI_ATTR_IN_ATTR("get.ci.attr.in.attr.ids")
    }
    enum class ITSMQuery(val value: String) {
        GET_TYPE_IN_ALIAS("get.type.in.alias"),
        GET_ATTR_IN_CLASS("get.attr.in.class"),
        GET_CHILD_ATTR_IN_ATTR("get.child.attr.in.attr"),
        GET_CI_HISTORY("get.ci.history.in.ci.ids"),
        GET_CI_DATA_HISTORY("get.ci.data.history"),
        GET_CI_GROUP_LIST_DATA_HISTORY("get.ci.group.list.data.history")
    }
    enum class IFQuery(val value: String) {
        GET_CI_IN_MAPPING_ID("get.ci.in.mapping.ids"),
        GET_EXISTS_CI_DATA_LIST("get.exists.ci.data.list"),
        GET_EXISTS_CI_GROUP_LIST_DATA_LIST("get.exists.ci.group.list.data.list"),
        IF_CI_INSERT("if.ci.insert"),
        IF_CI_UPDATE("if.ci.update"),
        IF_CI_DATA_INSERT("if.ci.data.insert"),
        IF_CI_DATA_DELETE("if.ci.data.delete"),
        IF_CI_GROUP_LIST_DATA_INSERT("if.ci.group.list.data.insert"),
        IF_CI_GROUP_LIST_DATA_DELETE("if.ci.group.list.data.delete")
    }

    /**
     * Has six entries, with no history types, while SaveType below has nine, with a history type
     * for each of CI, CI data and group-list data.
     */
    enum class IFSaveType(val value: String) {
        IF_CI_CREATE("if_ci_create"),
        IF_CI_UPDATE("if_ci_update"),
        IF_CI_DATA_CREATE("if_ci_data_create"),
        IF_CI_DATA_UPDATE("if_ci_data_update"),
        IF_CI_GROUP_LIST_DATA_CREATE("if_ci_group_list_data_create"),
        IF_CI_GROUP_LIST_DATA_UPDATE("if_ci_group_list_data_update")
    }
    enum class SaveType(val value: String) {
        CI_CREATE("ci_create"),
        CI_UPDATE("ci_update"),
        CI_HISTORY("ci_history"),
        CI_DATA_CREATE("ci_data_create"),
        CI_DATA_UPDATE("ci_data_update"),
        CI_DATA_HISTORY("ci_data_history"),
        CI_GROUP_LIST_DATA_CREATE("ci_group_list_data_create"),
        CI_GROUP_LIST_DATA_UPDATE("ci_group_list_data_update"),
        CI_GROUP_LIST_DATA_HISTORY("ci_group_list_data_history")
    }

    /**
     * ALGORITHM holds a JCA password-based encryption algorithm name, and KEY is the string that
     * goes with it.
     */
    enum class Encryptor(val value: String) {
        ALGORITHM("PBEWithMD5AndDES"),
        KEY("<ENCRYPTOR_KEY>")
    }
    enum class ActionType(val value: String) {
        REGISTER("register"),
        MODIFY("modify")
    }
    enum class CIStatus(val value: String) {
        USE("use")
    }

    /**
     * Its string equals ComponentType.GROUP_LIST's, so comparing by value cannot tell the two
     * apart; comparing the enum constants can.
     */
    enum class AttributeType(val value: String) {
        GROUP_LIST("group-list")
    }
    enum class Target(val value: String) {
        CMDB("cmdb"),
        DOCUMENT("document")
    }
    enum class DocumentUnit(val value: String) {
        PROCESSING("processing"),
        SERVICE("service"),
        CI("ci")
    }
    enum class ComponentType(val value: String) {
        GROUP_LIST("group-list"),
        CUSTOM_CODE("custom-code")
    }

    /**
     * Holds the literal text "now()", kept as a string rather than evaluated here.
     */
    enum class ReservedWord(val value: String) {
        NOW("now()")
    }
}
