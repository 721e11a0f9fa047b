/*
 * Persists mined CMDB results. It first copies the current stored state of every CI about to be
 * updated into three history tables, then inserts the newly created CIs, then rewrites the updated
 * ones. Each table write turns a list of value objects or result-row maps into positional
 * parameter lists and runs them as one batch through SqlExecutor on the caller's Connection. Every
 * step returns a Boolean. The first false stops all later steps, so tables written before a
 * failure keep their rows unless the caller's Connection undoes them.
 */
package manager.service.impl

import constants.Constants
import java.sql.Connection
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import provider.SqlExecutor
import provider.UtilProvider
import provider.sql.QueryProvider
import vo.cmdb.CmdbCIDataVO
import vo.cmdb.CmdbCIGroupListDataVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.ResultVO
import vo.config.ConnectionVO

/**
 * QueryProvider supplies the SQL text and SqlExecutor runs it. History lookups read through
 * itsmConnection, while all writes go through the Connection passed to save.
 */
class Database(
    private val queryProvider: QueryProvider,
    private val sqlExecutor: SqlExecutor,
    private val itsmConnection: ConnectionVO
) {

    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Runs history, create and update in that fixed order and returns false as soon as one stage
     * fails. Only the update lists feed the history step, so a run with only created CIs writes no
     * history rows.
     */
    fun save(
        results: List<ResultVO>,
        conn: Connection
    ): Boolean {
        var isSuccess = true

        // A set, so a CI id that appears in several results or several times in one update list is
        // looked up only once.
        val ciIds = mutableSetOf<String>()
        results.forEach { result ->
            result.updateData.ciList.forEach { ciIds.add(it.ciId) }
        }

        // Copy the current state of CIs about to be updated into the history tables
        if (ciIds.isNotEmpty()) {
            // These reads must happen before saveUpdateCI, or the history rows would capture the
            // new values instead of the previous ones.
            val lastCmdbCIList = getLastCmdbCI(ciIds)
            val lastCmdbCIDataList = getLastCmdbCIData(ciIds)
            val lastCmdbCIGroupListDataList = getLastCmdbCIGroupListData(ciIds)

            isSuccess = saveHistory(
                conn,
                lastCmdbCIList,
                lastCmdbCIDataList,
                lastCmdbCIGroupListDataList
            )
        }

        // Each stage runs only if every earlier stage reported success. If saveHistory returns
        // false, no CI is created or updated.
        if (isSuccess) {
            isSuccess = saveCreateCI(conn, results)
        }

        if (isSuccess) {
            isSuccess = saveUpdateCI(conn, results)
        }

        if (isSuccess) {
            logger.info("CMDB mining has been successfully processed.")
            // The logged counts are list sizes from the input, not row counts reported by the
            // database.
            results.forEach {
                logger.info("[${it.service}] CI Created. (count: ${it.createData.ciList.size})")
                logger.info("[${it.service}] CI Updated. (count: ${it.updateData.ciList.size})")
            }
        } else {
            logger.error(Constants.ERROR.FAILED_CMDB_SAVE.msg)
        }

        return isSuccess
    }

    /**
     * Walks the results in order and writes the CI rows, then attribute data, then group-list data
     * for each one. Once any write returns false, the remaining lists of that result and all later
     * results are skipped. For results A and B, a failed data insert for A means B is never
     * attempted.
     */
    private fun saveCreateCI(
        conn: Connection,
        results: List<ResultVO>
    ): Boolean {
        var isSuccess = true
        results.forEach { result ->
            if (isSuccess) isSuccess = saveCmdbCI(conn, result.createData.ciList)
            if (isSuccess) isSuccess = saveCmdbCIData(conn, result.createData.ciDataList)
            if (isSuccess) isSuccess = saveCmdbCIGroupListData(conn, result.createData.ciGroupListDataList)
        }
        return isSuccess
    }

    /**
     * Writes CI history first, then attribute-data history, then group-list history, stopping at
     * the first failure.
     */
    private fun saveHistory(
        conn: Connection,
        lastCmdbCIList: List<Map<String, Any?>>,
        lastCmdbCIDataList: List<Map<String, Any?>>,
        lastCmdbCIGroupListDataList: List<Map<String, Any?>>
    ): Boolean {
        var isSuccess = saveCmdbCIHistory(conn, lastCmdbCIList)
        if (isSuccess) isSuccess = saveCmdbCIDataHistory(conn, lastCmdbCIDataList)
        if (isSuccess) isSuccess = saveCmdbCIGroupListDataHistory(conn, lastCmdbCIGroupListDataList)
        return isSuccess
    }

    /**
     * An update is done as delete-then-insert for attribute and group-list rows. The old rows
     * keyed by CI and attribute are removed, the CI row is updated in place, and the data rows are
     * written again with the same insert queries used for creation.
     */
    private fun saveUpdateCI(
        conn: Connection,
        results: List<ResultVO>
    ): Boolean {
        var isSuccess = true
        results.forEach { result ->
            if (isSuccess) isSuccess = deleteCmdbCI(
                conn,
                result.updateData.ciDataList,
                result.updateData.ciGroupListDataList
            )
            if (isSuccess) isSuccess = updateCmdbCI(conn, result.updateData.ciList)
            if (isSuccess) isSuccess = updateCmdbCIData(conn, result.updateData.ciDataList)
            if (isSuccess) isSuccess = updateCmdbCIGroupListData(conn, result.updateData.ciGroupListDataList)
        }
        return isSuccess
    }

    /**
     * Inserts new CI rows in a single batch. An empty list runs no query and counts as success.
     */
    private fun saveCmdbCI(
        conn: Connection,
        createCmdbCIVOList: List<CmdbCIVO>
    ): Boolean {
        var isSuccess = true
        if (createCmdbCIVOList.isNotEmpty()) {
            val sql = queryProvider.getSaveQuery(Constants.SaveType.CI_CREATE.value)

            // Values are bound by position, so the order of these adds must match the placeholder
            // order of the CI_CREATE query.
            val valueArrayList: MutableList<List<Any?>> = mutableListOf()
            createCmdbCIVOList.forEach { cmdbCIVO ->
                val valueArray: MutableList<Any?> = mutableListOf()
                valueArray.add(cmdbCIVO.ciId)
                valueArray.add(cmdbCIVO.ciNo)
                valueArray.add(cmdbCIVO.ciName)
                valueArray.add(cmdbCIVO.ciDesc)
                valueArray.add(cmdbCIVO.ciStatus)
                valueArray.add(cmdbCIVO.typeId)
                valueArray.add(cmdbCIVO.interlink)
                valueArray.add(cmdbCIVO.mappingId)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Builds one group-list history row per stored row returned by getLastCmdbCIGroupListData,
     * read by column name from the result map.
     */
    private fun saveCmdbCIGroupListDataHistory(
        conn: Connection,
        lastCmdbCIGroupListDataList: List<Map<String, Any?>>
    ): Boolean {
        var isSuccess = true

        if (lastCmdbCIGroupListDataList.isNotEmpty()) {
            val sql = queryProvider.getSaveQuery(Constants.SaveType.CI_GROUP_LIST_DATA_HISTORY.value)

            val valueArrayList: MutableList<List<Any?>> = mutableListOf()
            lastCmdbCIGroupListDataList.forEach { cmdbCIGroupListData ->
                val valueArray: MutableList<Any?> = mutableListOf()
                // A new UtilProvider and a fresh UUID for every row, giving each history row its
                // own key.
                valueArray.add(UtilProvider().getUUID())
                // The stored seq is read back as text and raised by one, so a row with seq 3 is
                // archived with seq 4. A missing or null seq becomes the text "null" and toLong
                // throws NumberFormatException.
                valueArray.add("${cmdbCIGroupListData["seq"]}".toLong() + 1)
                // String templates turn a null value into the text "null", unlike the ?.toString()
                // columns, which keep SQL NULL.
                valueArray.add("${cmdbCIGroupListData["ci_id"]}")
                valueArray.add(cmdbCIGroupListData["attribute_id"])
                valueArray.add(cmdbCIGroupListData["c_attribute_id"])
                valueArray.add("${cmdbCIGroupListData["c_attribute_seq"]}".toLong())
                // Nullable columns are bound with ?.toString(), so an empty one stays a SQL NULL.
                valueArray.add("${cmdbCIGroupListData["c_attribute_name"]}")
                valueArray.add(cmdbCIGroupListData["c_attribute_desc"]?.toString())
                valueArray.add("${cmdbCIGroupListData["c_attribute_type"]}")
                valueArray.add(cmdbCIGroupListData["c_attribute_text"]?.toString())
                valueArray.add(cmdbCIGroupListData["c_attribute_value"]?.toString())
                valueArray.add(cmdbCIGroupListData["c_value"]?.toString())
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Same scheme as the group-list history, for attribute data rows. Here ci_id precedes seq, so
     * the column order differs from the group-list history binding.
     */
    private fun saveCmdbCIDataHistory(
        conn: Connection,
        lastCmdbCIDataList: List<Map<String, Any?>>
    ): Boolean {
        var isSuccess = true

        if (lastCmdbCIDataList.isNotEmpty()) {
            val sql = queryProvider.getSaveQuery(Constants.SaveType.CI_DATA_HISTORY.value)

            val valueArrayList: MutableList<List<Any?>> = mutableListOf()
            lastCmdbCIDataList.forEach { cmdbCIData ->
                val valueArray: MutableList<Any?> = mutableListOf()
                valueArray.add(UtilProvider().getUUID())
                valueArray.add("${cmdbCIData["ci_id"]}")
                // Same seq + 1 rule as the other history tables. For example, seq 0 becomes 1.
                valueArray.add("${cmdbCIData["seq"]}".toLong() + 1)
                valueArray.add("${cmdbCIData["attribute_id"]}")
                valueArray.add("${cmdbCIData["attribute_name"]}")
                valueArray.add(cmdbCIData["attribute_desc"]?.toString())
                valueArray.add("${cmdbCIData["attribute_type"]}")
                valueArray.add(cmdbCIData["attribute_text"]?.toString())
                valueArray.add(cmdbCIData["attribute_value"]?.toString())
                valueArray.add(cmdbCIData["value"]?.toString())
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Archives each stored CI row with a new UUID and the next seq number. ci_icon and ci_desc may
     * be null, while the other text columns are forced to strings.
     */
    private fun saveCmdbCIHistory(
        conn: Connection,
        lastCmdbCIList: List<Map<String, Any?>>
    ): Boolean {
        var isSuccess = true
        if (lastCmdbCIList.isNotEmpty()) {
            val sql = queryProvider.getSaveQuery(Constants.SaveType.CI_HISTORY.value)

            val valueArrayList: MutableList<List<Any?>> = mutableListOf()
            lastCmdbCIList.forEach { cmdbCI ->
                val valueArray: MutableList<Any?> = mutableListOf()
                valueArray.add(UtilProvider().getUUID())
                valueArray.add("${cmdbCI["ci_id"]}")
                valueArray.add("${cmdbCI["seq"]}".toLong() + 1)
                valueArray.add("${cmdbCI["ci_no"]}")
                valueArray.add("${cmdbCI["ci_name"]}")
                valueArray.add("${cmdbCI["ci_status"]}")
                valueArray.add("${cmdbCI["type_id"]}")
                valueArray.add("${cmdbCI["class_id"]}")
                valueArray.add(cmdbCI["ci_icon"]?.toString())
                valueArray.add(cmdbCI["ci_desc"]?.toString())
                // Every archived CI row gets the constant true in this last column.
                valueArray.add(true)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Each getLast query is built by QueryProvider from the whole id set and run through
     * itsmConnection. Every column comes back as a map keyed by column name, which the history
     * builders read.
     */
    private fun getLastCmdbCI(ciIds: Set<String>): List<Map<String, Any?>> {
        val sql = queryProvider.getCmdbCIHistory(ciIds)
        return sqlExecutor.executeQuery(itsmConnection, sql)
    }

    private fun getLastCmdbCIData(ciIds: Set<String>): List<Map<String, Any?>> {
        val sql = queryProvider.getCmdbCIDataHistory(ciIds)
        return sqlExecutor.executeQuery(itsmConnection, sql)
    }

    private fun getLastCmdbCIGroupListData(ciIds: Set<String>): List<Map<String, Any?>> {
        val sql = queryProvider.getCmdbCIGroupListDataHistory(ciIds)
        return sqlExecutor.executeQuery(itsmConnection, sql)
    }

    /**
     * Group-list updates reuse the create insert, relying on deleteCmdbCI having removed the old
     * rows first.
     */
    private fun updateCmdbCIGroupListData(
        conn: Connection,
        updateCmdbCIGroupListDataVOList: List<CmdbCIGroupListDataVO>
    ): Boolean {
        return saveCmdbCIGroupListData(conn, updateCmdbCIGroupListDataVOList)
    }

    /**
     * Attribute-data updates reuse the create insert in the same way.
     */
    private fun updateCmdbCIData(
        conn: Connection,
        updateCmdbCIDataVOList: List<CmdbCIDataVO>
    ): Boolean {
        return saveCmdbCIData(conn, updateCmdbCIDataVOList)
    }

    /**
     * Updates existing CI rows in one batch. An empty list is a no-op success.
     */
    private fun updateCmdbCI(
        conn: Connection,
        updateCmdbCIVOList: List<CmdbCIVO>
    ): Boolean {
        var isSuccess = true
        if (updateCmdbCIVOList.isNotEmpty()) {
            val sql = queryProvider.getSaveQuery(Constants.SaveType.CI_UPDATE.value)

            val valueArrayList: MutableList<List<Any?>> = mutableListOf()
            updateCmdbCIVOList.forEach { cmdbCIVO ->
                val valueArray: MutableList<Any?> = mutableListOf()
                valueArray.add(cmdbCIVO.ciNo)
                valueArray.add(cmdbCIVO.ciName)
                valueArray.add(cmdbCIVO.ciDesc)
                valueArray.add(cmdbCIVO.ciStatus)
                valueArray.add(cmdbCIVO.typeId)
                valueArray.add(cmdbCIVO.interlink)
                // ciId and mappingId are bound after the six changed fields, so they must fill the
                // last two placeholders of the CI_UPDATE query.
                valueArray.add(cmdbCIVO.ciId)
                valueArray.add(cmdbCIVO.mappingId)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Removes existing attribute rows keyed by (ciId, attributeId), then group-list rows keyed by
     * (ciId, attributeId, cAttributeId, cAttributeSeq), so the following inserts do not collide
     * with old rows.
     */
    private fun deleteCmdbCI(
        conn: Connection,
        updateCmdbCIDataVOList: List<CmdbCIDataVO>,
        updateCmdbCIGroupListDataVOList: List<CmdbCIGroupListDataVO>
    ): Boolean {
        var isSuccess = true

        if (updateCmdbCIDataVOList.isNotEmpty()) {
            // Non-null map values, so ciId and attributeId on CmdbCIDataVO must be non-null here.
            val ciDatas = mutableListOf<LinkedHashMap<String, Any>>()
            updateCmdbCIDataVOList.forEach {
                val data = linkedMapOf<String, Any>()
                data["ciId"] = it.ciId
                data["attributeId"] = it.attributeId
                ciDatas.add(data)
            }

            if (ciDatas.isNotEmpty()) {
                ciDatas.forEach { _ ->
                    val sql = queryProvider.deleteCmdbCIData()

                    val valueArrayList: MutableList<List<Any?>> = mutableListOf()
                    // Each batch entry binds ciId then attributeId, matching the two placeholders
                    // of the deleteCmdbCIData query.
                    ciDatas.forEach { ciData ->
                        val valueArray: MutableList<Any?> = mutableListOf()
                        valueArray.add(ciData["ciId"])
                        valueArray.add(ciData["attributeId"])
                        valueArrayList.add(valueArray)
                    }
                    isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
                }
            }
        }

        // Group-list deletes run only when the attribute deletes succeeded or there was nothing to
        // delete.
        if (isSuccess) {
            if (updateCmdbCIGroupListDataVOList.isNotEmpty()) {
                // Nullable values are allowed here, so a null child attribute id or seq is bound
                // as-is.
                val groupCIDatas = mutableListOf<LinkedHashMap<String, Any?>>()
                updateCmdbCIGroupListDataVOList.forEach {
                    val data = linkedMapOf<String, Any?>()
                    data["ciId"] = it.ciId
                    data["attributeId"] = it.attributeId
                    data["cAttributeId"] = it.cAttributeId
                    data["cAttributeSeq"] = it.cAttributeSeq
                    groupCIDatas.add(data)
                }
                if (groupCIDatas.isNotEmpty()) {
                    groupCIDatas.forEach { _ ->
                        val sql = queryProvider.deleteCmdbCIGroupListData()

                        val valueArrayList: MutableList<List<Any?>> = mutableListOf()
                        groupCIDatas.forEach { groupCIData ->
                            val valueArray: MutableList<Any?> = mutableListOf()
                            // Four positional values per row, in the key order of the
                            // deleteCmdbCIGroupListData query.
                            valueArray.add(groupCIData["ciId"])
                            valueArray.add(groupCIData["attributeId"])
                            valueArray.add(groupCIData["cAttributeId"])
                            valueArray.add(groupCIData["cAttributeSeq"])
                            valueArrayList.add(valueArray)
                        }
                        isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
                    }
                }
            }
        }
        return isSuccess
    }

    /**
     * Inserts group-list rows (ciId, attributeId, cAttributeId, cAttributeSeq, cValue) in one
     * batch. It serves both created CIs and the re-insert after deletion on update.
     */
    private fun saveCmdbCIGroupListData(
        conn: Connection,
        createCmdbCIGroupListDataVOList: List<CmdbCIGroupListDataVO>
    ): Boolean {
        var isSuccess = true
        if (createCmdbCIGroupListDataVOList.isNotEmpty()) {
            val sql = queryProvider.getSaveQuery(Constants.SaveType.CI_GROUP_LIST_DATA_CREATE.value)

            val valueArrayList: MutableList<List<Any?>> = mutableListOf()
            createCmdbCIGroupListDataVOList.forEach { cmdbCIGroupListDataVO ->
                val valueArray: MutableList<Any?> = mutableListOf()
                valueArray.add(cmdbCIGroupListDataVO.ciId)
                valueArray.add(cmdbCIGroupListDataVO.attributeId)
                valueArray.add(cmdbCIGroupListDataVO.cAttributeId)
                valueArray.add(cmdbCIGroupListDataVO.cAttributeSeq)
                valueArray.add(cmdbCIGroupListDataVO.cValue)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Inserts attribute rows (ciId, attributeId, value) in one batch. Update calls it too, after
     * deleteCmdbCI has cleared the matching keys.
     */
    private fun saveCmdbCIData(
        conn: Connection,
        createCmdbCIDataVOList: List<CmdbCIDataVO>
    ): Boolean {
        var isSuccess = true

        if (createCmdbCIDataVOList.isNotEmpty()) {
            val sql = queryProvider.getSaveQuery(Constants.SaveType.CI_DATA_CREATE.value)

            val valueArrayList: MutableList<List<Any?>> = mutableListOf()
            createCmdbCIDataVOList.forEach { cmdbCIDataVO ->
                val valueArray: MutableList<Any?> = mutableListOf()
                valueArray.add(cmdbCIDataVO.ciId)
                valueArray.add(cmdbCIDataVO.attributeId)
                valueArray.add(cmdbCIDataVO.value)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }
}
