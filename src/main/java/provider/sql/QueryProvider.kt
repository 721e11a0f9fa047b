/*
 * Loads named SQL strings once, at construction, from the XML file at QUERY_FILE into a map keyed
 * by each "node" element's id attribute, and then serves them by id. Each getter looks up a fixed
 * or given id and logs and throws when the entry is absent or empty. Some getters also replace
 * every "?" in the text with a quoted, comma-separated list built by setToStr. getSaveQuery maps a
 * save-type string to one insert or update query, so callers need only the type name. The map is
 * written only in init and read everywhere else.
 */
package provider.sql

import constants.Constants.ERROR
import constants.Constants.IFQuery
import constants.Constants.IFSaveType
import constants.Constants.ITSMQuery
import constants.Constants.QUERY_FILE
import constants.Constants.Query
import constants.Constants.SaveType
import org.slf4j.LoggerFactory
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

public class QueryProvider {

    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Holds id to trimmed query text. A later node with an id already seen overwrites the earlier
     * entry.
     */
    private val queryMap = mutableMapOf<String, String>()

    init {
        logger.info("[$QUERY_FILE] initialize")
        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            documentBuilderFactory.isIgnoringElementContentWhitespace = true
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
            // A failure anywhere in loading is logged and thrown, so no provider is built without
            // its queries.
            val xml = documentBuilder.parse(QUERY_FILE)
            val root = xml.documentElement

            // getElementsByTagName finds "node" elements at any depth under the root, in document
            // order, not only direct children.
            val nodeList = root.getElementsByTagName("node")
            for (index in 0 until nodeList.length) {
                // The cast cannot fail, because getElementsByTagName only returns elements.
                val node = nodeList.item(index) as Element

                val id = node.getAttribute("id")
                // textContent joins the text of all descendants, CDATA included, and trim drops
                // the surrounding newlines and indentation left by the XML layout.
                val value = node.textContent
                this.queryMap[id] = value.trim()
            }
        } catch(e: Exception) {
            logger.error("Error converting [$QUERY_FILE]")
            e.printStackTrace()
            // Rethrowing after logging hands the original exception to whoever constructs the
            // provider.
            throw e
        }
    }

    /**
     * The text is returned unchanged. The isNullOrEmpty check lets the compiler treat queryStr as
     * a String afterward, and it rejects both an unknown id and a node whose text trimmed to
     * nothing.
     */
    public fun getQuery(queryId: String): String {
        var queryStr = this.queryMap[queryId]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[$queryId] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr
    }

    /**
     * Every "?" gets the same list. For example, "id IN (?)" with {"a","b"} becomes "id IN ('a',
     * 'b')". With an empty set the "?" placeholders are left in the text.
     */
    public fun getQuery(queryId: String, parameters: Set<String>): String {
        var queryStr = this.queryMap[queryId]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[$queryId] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }

        if(parameters.isNotEmpty()) {
            // String.replace with string arguments replaces every occurrence literally, with no
            // pattern matching.
            queryStr = queryStr.replace("?", this.setToStr(parameters))
        }
        return queryStr
    }

    /**
     * The escaped regex matches a literal "?", so every placeholder is replaced. There is no
     * empty-set check here: an empty ciIds yields "", so "IN (?)" becomes "IN ()".
     */
    public fun getCmdbCIHistory(ciIds: Set<String>): String {
        val queryStr = this.queryMap.get(ITSMQuery.GET_CI_HISTORY.value)
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${ITSMQuery.GET_CI_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace(Regex("\\?"), this.setToStr(ciIds))
    }

    /**
     * Same lookup and substitution as getCmdbCIHistory, under the GET_CI_DATA_HISTORY id.
     */
    public fun getCmdbCIDataHistory(ciIds: Set<String>): String {
        val queryStr = this.queryMap.get(ITSMQuery.GET_CI_DATA_HISTORY.value)
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${ITSMQuery.GET_CI_DATA_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace(Regex("\\?"), this.setToStr(ciIds))
    }

    /**
     * Same lookup and substitution as getCmdbCIHistory, under the GET_CI_GROUP_LIST_DATA_HISTORY
     * id.
     */
    public fun getCmdbCIGroupListDataHistory(ciIds: Set<String>): String {
        val queryStr = this.queryMap.get(ITSMQuery.GET_CI_GROUP_LIST_DATA_HISTORY.value)
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${ITSMQuery.GET_CI_GROUP_LIST_DATA_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace(Regex("\\?"), this.setToStr(ciIds))
    }

    /**
     * Returns the stored text as is, with no placeholder substitution; the same holds for the
     * three delete getters below.
     */
    public fun deleteCmdbCIData(): String {
        val queryStr = this.queryMap.get(Query.CI_DATA_DELETE.value)
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${Query.CI_DATA_DELETE.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr
    }

    public fun deleteCmdbCIGroupListData(): String {
        val queryStr = this.queryMap.get(Query.CI_GROUP_LIST_DATA_DELETE.value)
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${Query.CI_GROUP_LIST_DATA_DELETE.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr
    }

    /**
     * The IF variants read ids from IFQuery rather than Query and otherwise behave like the plain
     * delete getters.
     */
    public fun deleteIFCmdbCIData(): String {
        val queryStr = this.queryMap.get(IFQuery.IF_CI_DATA_DELETE.value)
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${IFQuery.IF_CI_DATA_DELETE.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr
    }

    public fun deleteIFCmdbCIGroupListData(): String {
        val queryStr = this.queryMap.get(IFQuery.IF_CI_GROUP_LIST_DATA_DELETE.value)
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${IFQuery.IF_CI_GROUP_LIST_DATA_DELETE.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr
    }

    /**
     * saveType is compared against the string values of IFSaveType and SaveType. The first
     * matching branch picks the query id, and a missing entry throws just as in the other getters.
     */
    public fun getSaveQuery(saveType: String): String {
        var query = ""
        when(saveType) {
            IFSaveType.IF_CI_CREATE.value -> {
                val queryStr = this.queryMap.get(IFQuery.IF_CI_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${IFQuery.IF_CI_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            IFSaveType.IF_CI_UPDATE.value -> {
                val queryStr = this.queryMap.get(IFQuery.IF_CI_UPDATE.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${IFQuery.IF_CI_UPDATE.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            // Create and update of CI data share the single insert query, so the stored text
            // itself has to serve both cases.
            IFSaveType.IF_CI_DATA_CREATE.value, IFSaveType.IF_CI_DATA_UPDATE.value -> {
                val queryStr = this.queryMap.get(IFQuery.IF_CI_DATA_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${IFQuery.IF_CI_DATA_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            // Group-list data follows the same rule: create and update both resolve to the one
            // insert query.
            IFSaveType.IF_CI_GROUP_LIST_DATA_CREATE.value, IFSaveType.IF_CI_GROUP_LIST_DATA_UPDATE.value -> {
                val queryStr = this.queryMap.get(IFQuery.IF_CI_GROUP_LIST_DATA_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${IFQuery.IF_CI_GROUP_LIST_DATA_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            // The SaveType branches mirror the IFSaveType ones but read their ids from Query.
            SaveType.CI_CREATE.value -> {
                val queryStr = this.queryMap.get(Query.CI_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${Query.CI_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_UPDATE.value -> {
                val queryStr = this.queryMap.get(Query.CI_UPDATE.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${Query.CI_UPDATE.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_DATA_CREATE.value, SaveType.CI_DATA_UPDATE.value -> {
                val queryStr = this.queryMap.get(Query.CI_DATA_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${Query.CI_DATA_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_GROUP_LIST_DATA_CREATE.value, SaveType.CI_GROUP_LIST_DATA_UPDATE.value -> {
                val queryStr = this.queryMap.get(Query.CI_GROUP_LIST_DATA_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${Query.CI_GROUP_LIST_DATA_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            // Each history type maps to its own history insert query, and no update variant exists
            // for history.
            SaveType.CI_HISTORY.value -> {
                val queryStr = this.queryMap.get(Query.CI_HISTORY_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${Query.CI_HISTORY_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_DATA_HISTORY.value -> {
                val queryStr = this.queryMap.get(Query.CI_DATA_HISTORY_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${Query.CI_DATA_HISTORY_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_GROUP_LIST_DATA_HISTORY.value -> {
                val queryStr = this.queryMap.get(Query.CI_GROUP_LIST_DATA_HISTORY_INSERT.value)
                if(queryStr.isNullOrEmpty()) {
                    logger.error("[${Query.CI_GROUP_LIST_DATA_HISTORY_INSERT.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
        }
        // The when has no else branch, so an unmatched saveType falls through and returns ""
        // instead of throwing.
        return query
    }

    // Joins the values as a quoted, comma-separated SQL list: 'a', 'b', 'c'
    private fun setToStr(set: Set<String>): String {
        // The result follows the set's iteration order, for example insertion order for a set
        // built with setOf. An empty set gives "".
        var str = ""
        set.forEachIndexed { index, value ->
            if(index > 0) {
                str += ", "
            }
            // Each single quote inside a value is doubled before the value is wrapped in quotes,
            // so O'Neil becomes 'O''Neil'.
            str += "'${value.replace("'", "''")}'"
        }
        return str
    }
}
