/*
 * Reads source rows for a service, groups them by a mapping column, and turns them into CMDB
 * insert or update row sets covering the CI, its attribute data and its group-list data. Source
 * rows come over the EMS connection; stored CIs, type and attribute metadata and all writes use
 * the ITSM connection. The public methods form a chain: the ids from getMappingIds feed
 * getIFCmdbCIList, getNewMappingIds and getExistMappingIds split those ids by the CIs it finds,
 * and the two halves go to getNewData and getUpdateData, whose results execute writes in one
 * transaction. initialize must run before any of this, because every other method reads its
 * lateinit fields.
 */
package manager.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

import constants.Constants

import java.sql.Connection

import manager.service.impl.Database
import manager.service.impl.Document

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import provider.DBConnection
import provider.ppDataClass
import provider.RestTemplateProvider
import provider.SqlExecutor
import provider.UtilProvider
import provider.sql.QueryProvider

import vo.cmdb.CmdbAttributeGroupVO
import vo.cmdb.CmdbAttributeVO
import vo.cmdb.CmdbCIDataVO
import vo.cmdb.CmdbCIGroupListDataVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.CmdbTypeVO
import vo.cmdb.ResultDataVO
import vo.cmdb.ResultVO
import vo.config.ConfigVO
import vo.config.ConnectionVO
import vo.mapping.MappingVO
import vo.mapping.ServiceVO

/**
 * Holds mutable state that initialize sets, so one instance serves one config and mapping at a
 * time. Calling any other method before initialize throws UninitializedPropertyAccessException.
 */
class ZeniusService {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * The Kotlin and JavaTime modules let convertValue and readValue build Kotlin classes and
     * java.time values from the query result maps and JSON strings used below.
     */
    private val mapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())

    lateinit var config: ConfigVO
    lateinit var mapping: MappingVO
    lateinit var queryProvider: QueryProvider
    lateinit var sqlExecutor: SqlExecutor
    private lateinit var restTemplateProvider: RestTemplateProvider
    /**
     * The target side: CI lookups, metadata queries, stored-row comparison and the transaction in
     * execute all go through it.
     */
    protected lateinit var itsmConnection: ConnectionVO
    /**
     * The source side, read only by getQueryResults.
     */
    private lateinit var emsConnection: ConnectionVO

    private lateinit var ifService: IFService
    private lateinit var database: Database
    private lateinit var document: Document

    companion object {
        /**
         * Shared by every instance of this class, so all of them draw connections from the same
         * provider.
         */
        val dbConnection = DBConnection()
    }

    /**
     * The order matters. config must be assigned before getConnection reads config.connections,
     * and queryProvider, sqlExecutor, itsmConnection and restTemplateProvider must exist before
     * the three helpers are built from them. If no configured connection carries the ITSM or EMS
     * id, getConnection throws NoSuchElementException.
     */
    fun initialize(config: ConfigVO, mapping: MappingVO) {
        this.config = config
        this.mapping = mapping
        this.queryProvider = QueryProvider()
        this.sqlExecutor = SqlExecutor(config)
        this.itsmConnection = getConnection(Constants.Connection.ITSM.value)
        this.emsConnection = getConnection(Constants.Connection.EMS.value)
        this.restTemplateProvider = RestTemplateProvider(config)
        this.ifService = IFService(queryProvider, sqlExecutor)
        this.database = Database(queryProvider, sqlExecutor, itsmConnection)
        this.document = Document(queryProvider, sqlExecutor, restTemplateProvider, config, mapping, itsmConnection)
    }
    /**
     * Runs the service's source query on the EMS connection and returns the rows unchanged. Each
     * row is a column-name to value map, which later steps index by service.ciMappingId and by the
     * configured query columns.
     */
    fun getQueryResults(service: ServiceVO): List<Map<String, Any?>> {
        logger.info("[${service.serviceId}] Get execute query data")
        val query = queryProvider.getQuery(service.queryId)
        val queryResult = sqlExecutor.executeQuery(emsConnection, query)
        logger.debug(query)
        logger.info("Result size: ${queryResult.size}")
        // The per-row dump is guarded, so the nested loop costs nothing unless debug logging is
        // on.
        if(logger.isDebugEnabled) {
            queryResult.forEachIndexed { idx, result ->
                logger.debug("ROW [${String.format("%4s",idx)}] ------------------------------------------------------------")
                result.forEach {
                    logger.debug("$it")
                }
                logger.debug("-----------------------------------------------------------------------")
            }
        }

        return queryResult
    }


    /**
     * Returns the distinct values of the mapping column in first-seen order. Values are
     * stringified by a template, so a null cell becomes the text null, and the number 7 and the
     * text 7 collapse into one id. For example, column values 7, 7, 9 give {7, 9}.
     */
    fun getMappingIds(service: ServiceVO, results: List<Map<String,Any?>>): Set<String> {
        logger.info("Find mapping-id")
        val mappingIds = LinkedHashSet<String>()
        // getResultsInCIMappingId uses the same stringification, so each id collected here matches
        // at least one row later.
        results.forEach { mappingIds.add("${it[service.ciMappingId]}") }
        if(logger.isDebugEnabled) {
            logger.debug("mapping-id: ${service.ciMappingId}")
            logger.debug("mapping-id values: $mappingIds")
            logger.debug("mapping-id size: ${mappingIds.size}")
        }
        return mappingIds
    }


    /**
     * Finds stored CIs whose mappingId equals the prefix plus a source id. For example, prefix ZN-
     * with ids {7, 9} looks up ZN-7 and ZN-9 in a single query.
     */
    fun getIFCmdbCIList(service: ServiceVO, mappingIds: Set<String>): List<CmdbCIVO> {
        logger.info("[${service.serviceId}] Get exist IF_CMDB_CI list")
        val cmdbCIMappingIds = LinkedHashSet<String>()
        mappingIds.forEach {
            cmdbCIMappingIds.add("${service.ciMappingIdPrefix}${it}")
        }
        // A source without rows has no ids to look up, and no stored CI to find.
        val results = if (cmdbCIMappingIds.isEmpty()) listOf() else sqlExecutor.executeQuery(itsmConnection, queryProvider.getQuery(Constants.IFQuery.GET_CI_IN_MAPPING_ID.value, cmdbCIMappingIds))

        // Jackson maps each row to CmdbCIVO by column name, so the query's column names have to
        // line up with CmdbCIVO's properties.
        val list: List<CmdbCIVO> = mapper.convertValue(results, TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, CmdbCIVO::class.java))
        if(logger.isDebugEnabled) {
            logger.debug("size: ${list.size}")
            list.forEach {
                logger.debug(ppDataClass(it))
            }
        }

        return list
    }


    /**
     * Keeps the source ids that have no stored CI, comparing the prefixed id with each CI's
     * mappingId. For example, ids {7, 9} with only ZN-9 stored give {7} here and {9} from
     * getExistMappingIds.
     */
    fun getNewMappingIds(service: ServiceVO, ciMappingIds: Set<String>, cmdbCIList: List<CmdbCIVO>): Set<String> {
        logger.info("[${service.serviceId}] Get new mapping-id list")
        val mappingIds = LinkedHashSet<String>()
        ciMappingIds.forEach { mappingId ->
            val cnt = cmdbCIList.count { it.mappingId == "${service.ciMappingIdPrefix}${mappingId}" }
            if (cnt == 0) {
                mappingIds.add(mappingId)
            }
        }
        if(logger.isDebugEnabled) {
            logger.debug("New mapping-id list: $mappingIds")
        }
        return mappingIds
    }


    /**
     * Mirrors getNewMappingIds with cnt > 0 instead of 0. The two results therefore split the
     * input set without overlap, and input order is kept in both.
     */
    fun getExistMappingIds(service: ServiceVO, ciMappingIds: Set<String>, cmdbCIList: List<CmdbCIVO>): Set<String> {
        logger.info("[${service.serviceId}] Get exist mapping-id list")
        val mappingIds = LinkedHashSet<String>()
        ciMappingIds.forEach { mappingId ->
            val cnt = cmdbCIList.count { it.mappingId == "${service.ciMappingIdPrefix}${mappingId}" }
            if (cnt > 0) {
                mappingIds.add(mappingId)
            }
        }
        if(logger.isDebugEnabled) {
            logger.debug("Exist mapping-id list : $mappingIds")
        }
        return mappingIds
    }

    /**
     * Builds register rows for CIs not yet stored. Each id gets one CmdbCIVO with a fresh UUID and
     * a CI number, one CmdbCIDataVO per class attribute, and group-list rows for each group
     * attribute. The metadata lookups throw if the type alias or its attributes are missing.
     * getCINo runs once even when mappingIds is empty.
     */
    fun getNewData(service: ServiceVO, mappingIds: Set<String>, queryResult: List<Map<String, Any?>>): ResultDataVO {
        val resultData = ResultDataVO()
        val cmdbType = getCMDBType(service.ciTypeAlias)
        val cmdbAttributeList = getCMDBAttributeList(cmdbType.classId!!)
        val cmdbChildAttributeList = getCMDBChildAttributeList(cmdbAttributeList)
        // Only this first number comes from the numbering service. Later numbers are derived
        // locally by getRenewalCINo, and updateCINo writes maxCINo back after the build.
        var newCINo = getCINo(service)
        mappingIds.forEachIndexed { index, mappingId ->
            val ciId = UtilProvider().getUUID()

            // The first row of the group supplies name, desc and the plain attribute values; all
            // rows of the group feed the group-list data.
            val results = getResultsInCIMappingId(service, mappingId, queryResult)
            val resultCmdbCIVOList = ArrayList<CmdbCIVO>()
            if (results.isNotEmpty()) {
                // Both name and desc must be configured in service.ci, or first throws
                // NoSuchElementException. The name cell must hold a String, otherwise the cast
                // fails; desc may be null.
                resultCmdbCIVOList.add(
                    CmdbCIVO(
                        ciId,
                        newCINo,
                        results[0][service.ci.first { it.ciColumn == "name" }.queryColumn] as String,
                        results[0][service.ci.first { it.ciColumn == "desc" }.queryColumn] as String?,
                        Constants.CIStatus.USE.value,
                        cmdbType.typeId!!,
                        "${service.ciMappingIdPrefix}${results[0][service.ciMappingId]}",
                        actionType = Constants.ActionType.REGISTER.value
                    )
                )

                // The number is renewed only between ids. With three ids and first number N, the
                // CIs get N, r(N) and r(r(N)), where r is getRenewalCINo, and maxCINo ends at
                // r(r(N)), the last number used.
                if (index < (mappingIds.size - 1)) {
                    newCINo = UtilProvider().getRenewalCINo(newCINo)
                }

                resultData.ciList.addAll(resultCmdbCIVOList)
                // This is overwritten on every id, so only the value after the last id reaches
                // updateCINo.
                resultData.maxCINo = newCINo
                // cmdb_ci_data
                cmdbAttributeList.forEach { cmdbAttribute ->
                    val resultCmdbCIDataVOList = ArrayList<CmdbCIDataVO>()
                    // isExist records whether any service attribute maps to this class attribute.
                    // Without one, a value-less row is still added, so every class attribute gets
                    // at least one row for the CI.
                    var isExist = false

                    // If several service attributes share a mappingId, each adds its own row.
                    // Group-list attributes get a value-less row here, and their values go into
                    // the group-list data below.
                    service.attribute.forEach { attribute ->
                        if (cmdbAttribute.mappingId == attribute.mappingId) {
                            isExist = true
                            if (attribute.type != Constants.AttributeType.GROUP_LIST.value) {
                                resultCmdbCIDataVOList.add(
                                    CmdbCIDataVO(
                                        ciId,
                                        cmdbAttribute.attributeId,
                                        results[0][attribute.queryColumn]?.toString()
                                    )
                                )
                            } else {
                                resultCmdbCIDataVOList.add(
                                    CmdbCIDataVO(
                                        ciId,
                                        cmdbAttribute.attributeId
                                    )
                                )
                            }
                        }
                    }

                    if (!isExist) {
                        resultCmdbCIDataVOList.add(
                            CmdbCIDataVO(
                                ciId,
                                cmdbAttribute.attributeId
                            )
                        )

                    }
                    resultData.ciDataList.addAll(resultCmdbCIDataVOList)
                }


                // cmdb_ci_group_list_data
                service.attribute.forEach { attribute ->
                    if (attribute.type == Constants.AttributeType.GROUP_LIST.value) {
                        // One list is built per group-list service attribute and appended to
                        // resultData after its rows are made.
                        val resultCmdbCIGroupListDataVOList = ArrayList<CmdbCIGroupListDataVO>()

                        // Throws NoSuchElementException if no class attribute has this attribute's
                        // mappingId.
                        cmdbAttributeList.first { it.mappingId == attribute.mappingId }.let { groupAttribute ->
                            // make LinkedHashMap result
                            val dataList = ArrayList<LinkedHashMap<String, Any?>>()
                            // Each source row of this id becomes one entry mapping a child
                            // mappingId to its cell value. Only query columns whose mappingId
                            // belongs to a child of this group are kept.
                            results.forEach { data ->
                                val groupAttributeMap = LinkedHashMap<String, Any?>()
                                val dataMap = LinkedHashMap<String, Any?>()

                                attribute.queryColumnList?.forEach { queryColumn ->
                                    cmdbChildAttributeList.forEach { childCAttribute ->
                                        if (groupAttribute.attributeId == childCAttribute.attributeId &&
                                            queryColumn.mappingId == childCAttribute.mappingId
                                        ) {

                                            dataMap[queryColumn.mappingId] = data[queryColumn.queryColumn]

                                        }

                                        // These keys are set inside the inner loop, so an entry
                                        // gets them only when queryColumnList is non-null and the
                                        // child list is non-empty.
                                        groupAttributeMap["attribute_id"] = groupAttribute.attributeId
                                        groupAttributeMap["value"] = dataMap
                                    }
                                }

                                // Map equality drops rows whose child values are all equal. For
                                // example, rows carrying (A, 1), (A, 1), (B, 2) give two entries,
                                // at positions 0 and 1.
                                if (!dataList.contains(groupAttributeMap)) {
                                    dataList.add(groupAttributeMap)
                                }
                            }

                            if(logger.isDebugEnabled) {
                                logger.debug("Make data results ----------------------------------------------------")
                                dataList.forEach { lhm ->
                                    logger.debug(lhm.toString())
                                }
                                logger.debug("----------------------------------------------------------------------")
                            }

                            // An entry's position in dataList becomes the group row index shared
                            // by all child rows of that entry.
                            dataList.forEachIndexed { index, cAttrData ->
                                val data = cAttrData["value"] as LinkedHashMap<String, Any?>
                                val existMappingIds = LinkedHashSet<Any?>()
                                val attributeId = "${cAttrData["attribute_id"]}"
                                data.forEach {
                                    // If no child attribute matches the key, cAttributeId stays
                                    // empty; if several match, the last one wins.
                                    var cAttributeId: String? = ""
                                    cmdbChildAttributeList.forEach { cAttribute ->
                                        if ( attributeId == cAttribute.attributeId &&
                                            cAttribute.mappingId == it.key
                                        ) {
                                            cAttributeId = cAttribute.cAttributeId
                                        }
                                    }

                                    resultCmdbCIGroupListDataVOList.add(
                                        CmdbCIGroupListDataVO(
                                            ciId,
                                            attributeId,
                                            cAttributeId,
                                            index,
                                            it.value?.toString()
                                        )
                                    )
                                    // The keys already written are remembered, so the pass below
                                    // adds only the children that are missing.
                                    existMappingIds.add(it.key)
                                }


                                // Children with no value in this entry still get a value-less row
                                // at the same index, so each index carries one row per child of
                                // the group.
                                cmdbChildAttributeList.forEach { cAttribute ->
                                    if(cAttribute.attributeId == attributeId &&
                                        !existMappingIds.contains(cAttribute.mappingId)) {

                                        resultCmdbCIGroupListDataVOList.add(
                                            CmdbCIGroupListDataVO(
                                                ciId,
                                                attributeId,
                                                cAttribute.cAttributeId,
                                                index
                                            )
                                        )
                                    }

                                }
                            }
                        }

                        if(logger.isDebugEnabled) {
                            logger.debug("CMDB_CI_GROUP_LIST_DATA Result ---------------------------------------")
                            resultCmdbCIGroupListDataVOList.forEach { logger.debug("$it") }
                            logger.debug("----------------------------------------------------------------------")
                        }

                        resultData.ciGroupListDataList.addAll(resultCmdbCIGroupListDataVOList)
                    }
                }
            }
        }
        return resultData
    }

    /**
     * Uses the same construction as getNewData, but for ids already stored. The stored CI's ciId,
     * ciNo and ciStatus are reused, no number is fetched, and no actionType is passed. mappingIds
     * must only hold ids with a stored CI, as getExistMappingIds returns; otherwise first throws
     * NoSuchElementException.
     */
    fun getUpdateData(service: ServiceVO, mappingIds: Set<String>, queryResult: List<Map<String, Any?>>, cmdbCIList: List<CmdbCIVO>): ResultDataVO {
        val resultData = ResultDataVO()
        val cmdbType = getCMDBType(service.ciTypeAlias)
        val cmdbAttributeList = getCMDBAttributeList(cmdbType.classId!!)
        val cmdbChildAttributeList = getCMDBChildAttributeList(cmdbAttributeList)
        mappingIds.forEach { mappingId ->
            cmdbCIList.first { it.mappingId == "${service.ciMappingIdPrefix}${mappingId}" }.let { cmdbCI ->
                val ciId = cmdbCI.ciId

                // Rows are filtered the same way as in getNewData, and the first row supplies the
                // CI fields and plain attribute values.
                val results = getResultsInCIMappingId(service, mappingId, queryResult)
                val resultCmdbCIVOList = ArrayList<CmdbCIVO>()
                // An id whose rows are empty adds nothing, so updateVOModifyCheck never sees it.
                if (results.isNotEmpty()) {
                    // ===== cmdb_ci
                    resultCmdbCIVOList.add(
                        CmdbCIVO(
                            ciId,
                            cmdbCI.ciNo,
                            results[0][service.ci.first { it.ciColumn == "name" }.queryColumn] as String,
                            results[0][service.ci.first { it.ciColumn == "desc" }.queryColumn] as String?,
                            cmdbCI.ciStatus,
                            cmdbType.typeId!!,
                            "${service.ciMappingIdPrefix}${results[0][service.ciMappingId]}"
                        )
                    )
                    resultData.ciList.addAll(resultCmdbCIVOList)

                    // ===== cmdb_ci_data
                    cmdbAttributeList.forEach { cmdbAttribute ->
                        val resultCmdbCIDataVOList = ArrayList<CmdbCIDataVO>()
                        // The same rule as in getNewData applies: every class attribute yields at
                        // least one data row, which keeps the built rows comparable row by row
                        // with the stored ones.
                        var isExist = false

                        service.attribute.forEach { attribute ->
                            if (cmdbAttribute.mappingId == attribute.mappingId) {
                                isExist = true
                                if(attribute.type != Constants.AttributeType.GROUP_LIST.value) {
                                    resultCmdbCIDataVOList.add(
                                        CmdbCIDataVO(
                                            ciId,
                                            cmdbAttribute.attributeId,
                                            results[0][attribute.queryColumn]?.toString()
                                        )
                                    )
                                } else {
                                    resultCmdbCIDataVOList.add(
                                        CmdbCIDataVO(
                                            ciId,
                                            cmdbAttribute.attributeId
                                        )
                                    )
                                }
                            }
                        }

                        if (!isExist) {
                            resultCmdbCIDataVOList.add(
                                CmdbCIDataVO(
                                    ciId,
                                    cmdbAttribute.attributeId
                                )
                            )

                        }
                        resultData.ciDataList.addAll(resultCmdbCIDataVOList)
                    }


                    // ===== cmdb_ci_group_list_data
                    service.attribute.forEach { attribute ->
                        if (attribute.type == Constants.AttributeType.GROUP_LIST.value) {
                            val resultCmdbCIGroupListDataVOList = ArrayList<CmdbCIGroupListDataVO>()

                            cmdbAttributeList.first { it.mappingId == attribute.mappingId }.let { groupAttribute ->

                                // make LinkedHashMap result
                                val dataList = ArrayList<LinkedHashMap<String, Any?>>()
                                // Group entries are built and deduplicated the same way as in
                                // getNewData, so indexes only line up with the stored rows if the
                                // source rows come back in a stable order.
                                results.forEach { data ->
                                    val groupAttributeMap = LinkedHashMap<String, Any?>()
                                    val dataMap = LinkedHashMap<String, Any?>()

                                    attribute.queryColumnList?.forEach { queryColumn ->
                                        cmdbChildAttributeList.forEach { childCAttribute ->
                                            if (groupAttribute.attributeId == childCAttribute.attributeId &&
                                                queryColumn.mappingId == childCAttribute.mappingId
                                            ) {

                                                dataMap[queryColumn.mappingId] = data[queryColumn.queryColumn]

                                            }

                                            groupAttributeMap["attribute_id"] = groupAttribute.attributeId
                                            groupAttributeMap["value"] = dataMap
                                        }
                                    }

                                    if (!dataList.contains(groupAttributeMap)) {
                                        dataList.add(groupAttributeMap)
                                    }

                                }

                                if(logger.isDebugEnabled) {
                                    logger.debug("Make data results ----------------------------------------------------")
                                    dataList.forEach { lhm ->
                                        logger.debug(lhm.toString())
                                    }
                                    logger.debug("----------------------------------------------------------------------")
                                }

                                // The index is taken from dataList position, exactly as in
                                // getNewData.
                                dataList.forEachIndexed { index, cAttrData ->
                                    val data = cAttrData["value"] as LinkedHashMap<String, Any?>
                                    val existMappingIds = LinkedHashSet<Any?>()
                                    val attributeId = "${cAttrData["attribute_id"]}"
                                    data.forEach {
                                        var cAttributeId: String? = ""
                                        cmdbChildAttributeList.forEach { cAttribute ->
                                            if ( attributeId == cAttribute.attributeId &&
                                                cAttribute.mappingId == it.key
                                            ) {
                                                cAttributeId = cAttribute.cAttributeId
                                            }
                                        }

                                        resultCmdbCIGroupListDataVOList.add(
                                            CmdbCIGroupListDataVO(
                                                ciId,
                                                attributeId,
                                                cAttributeId,
                                                index,
                                                it.value?.toString(),
                                            )
                                        )
                                        existMappingIds.add(it.key)
                                    }

                                    // Value-less rows fill in the missing children at each index,
                                    // matching the shape getNewData produces.
                                    cmdbChildAttributeList.forEach { cAttribute ->
                                        if(cAttribute.attributeId == attributeId &&
                                            !existMappingIds.contains(cAttribute.mappingId)) {

                                            resultCmdbCIGroupListDataVOList.add(
                                                CmdbCIGroupListDataVO(
                                                    ciId,
                                                    attributeId,
                                                    cAttribute.cAttributeId,
                                                    index
                                                )
                                            )
                                        }

                                    }

                                }
                            }

                            if(logger.isDebugEnabled) {
                                logger.debug("CMDB_CI_GROUP_LIST_DATA Result ---------------------------------------")
                                resultCmdbCIGroupListDataVOList.forEach { logger.debug("$it") }
                                logger.debug("----------------------------------------------------------------------")
                            }

                            resultData.ciGroupListDataList.addAll(resultCmdbCIGroupListDataVOList)
                        }
                    }
                }
            }
        }

        // The full built set is passed on, and only CIs that differ from the stored state survive.
        return updateVOModifyCheck(cmdbCIList, resultData)
    }

    /**
     * Keeps only the CIs whose built rows differ from the stored ones, comparing with equals
     * across three tables. A CI is included if its CmdbCIVO is not in cmdbCIList, or if any of its
     * data or group-list rows is missing from the stored rows. The comparison runs from built to
     * stored only. For example, with CIs a, b and c where only b has a changed attribute value,
     * just b's rows remain, with actionType set to MODIFY.
     */
    private fun updateVOModifyCheck(cmdbCIList: List<CmdbCIVO>, resultData: ResultDataVO): ResultDataVO {
        val includeCIIds = LinkedHashSet<String>()
        // cmdbCIVO check
        resultData.ciList.forEach {
            if (!cmdbCIList.contains(it)) {
                includeCIIds.add(it.ciId)
            }
        }

        if(logger.isDebugEnabled) {
            logger.debug("CMDB_CI change ids: $includeCIIds")
        }

        // cmdbCIDataVO check
        val ciIds = LinkedHashSet<String>()
        resultData.ciList.forEach {
            ciIds.add(it.ciId)
        }
        val cmdbCIDataVOList = getCmdbCIDataList(ciIds)
        resultData.ciDataList.forEach {
            if (!cmdbCIDataVOList.contains(it)) {
                includeCIIds.add(it.ciId)
            }
        }

        if(logger.isDebugEnabled) {
            logger.debug("CMDB_CI, CMDB_CI_DATA change ids: $includeCIIds")
        }

        // Group-list rows are compared on all fields, index included, so reordered source rows
        // count as a change.
        val cmdbCIGroupListDataVOList = getCmdbCIGroupListDataList(ciIds)
        resultData.ciGroupListDataList.forEach {
            if (!cmdbCIGroupListDataVOList.contains(it)) {
                includeCIIds.add(it.ciId)
            }
        }

        if(logger.isDebugEnabled) {
            logger.debug("CMDB_CI, CMDB_CI_DATA, CMDB_CI_GROUP_LIST DATA change ids: $includeCIIds")
        }

        // exclude ci_id
        val excludeCIIds = LinkedHashSet<String>()
        // This is the complement of includeCIIds. Pruning all three lists by it leaves no data
        // rows behind for a dropped CI.
        resultData.ciList.forEach {
            if (!includeCIIds.contains(it.ciId)) {
                excludeCIIds.add(it.ciId)
            }
        }

        resultData.ciList.removeIf { excludeCIIds.contains(it.ciId) }
        resultData.ciDataList.removeIf { excludeCIIds.contains(it.ciId) }
        resultData.ciGroupListDataList.removeIf { excludeCIIds.contains(it.ciId) }

        // Only the CIs that survive are marked, because getUpdateData builds them without an
        // actionType.
        resultData.ciList.forEach {
            it.actionType = Constants.ActionType.MODIFY.value
        }



        return resultData
    }

    /**
     * Empty ids skip the query and return an empty list; zero result rows also give an empty list.
     */
    private fun getCmdbCIDataList(ciIds: Set<String>):List<CmdbCIDataVO> {
        val cmdbCIDataVOList = ArrayList<CmdbCIDataVO>()
        if(ciIds.isNotEmpty()) {
            val results = sqlExecutor.executeQuery(itsmConnection, queryProvider.getQuery(Constants.IFQuery.GET_EXISTS_CI_DATA_LIST.value, ciIds))
            if(results.isNotEmpty()) {
                val list: List<CmdbCIDataVO> = mapper.convertValue(results, TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, CmdbCIDataVO::class.java))
                cmdbCIDataVOList.addAll(list)
            }
        }

        return cmdbCIDataVOList
    }

    /**
     * Same pattern as getCmdbCIDataList, for the stored group-list rows of the given CIs.
     */
    private fun getCmdbCIGroupListDataList(ciIds: Set<String>):List<CmdbCIGroupListDataVO> {
        val cmdbCIGroupListDataVOList = ArrayList<CmdbCIGroupListDataVO>()
        if(ciIds.isNotEmpty()) {
            val results = sqlExecutor.executeQuery(
                itsmConnection,
                queryProvider.getQuery(Constants.IFQuery.GET_EXISTS_CI_GROUP_LIST_DATA_LIST.value, ciIds)
            )
            if (results.isNotEmpty()) {
                val list: List<CmdbCIGroupListDataVO> = mapper.convertValue(results, TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, CmdbCIGroupListDataVO::class.java))
                cmdbCIGroupListDataVOList.addAll(list)
            }
        }

        return cmdbCIGroupListDataVOList
    }

    /**
     * Throws NoSuchElementException when no configured connection has this id; if several do, the
     * first one wins.
     */
    private fun getConnection(type: String): ConnectionVO {
        return this.config.connections.first { conn -> conn.id == type }
    }

    /**
     * Looks up the CI type by alias. No row logs an error and throws; several rows use only the
     * first. Its classId selects the attributes, and its typeId goes on each built CmdbCIVO.
     */
    private fun getCMDBType(alias: String): CmdbTypeVO {
        val results = sqlExecutor.executeQuery(itsmConnection, queryProvider.getQuery(Constants.ITSMQuery.GET_TYPE_IN_ALIAS.value, setOf(alias)))
        if(results.isEmpty()) {
            this.logger.error("[$alias] ${Constants.ERROR.NOT_FOUND_CMDB_TYPE.msg}")
            throw Exception(Constants.ERROR.NOT_FOUND_CMDB_TYPE.msg)
        }

        val cmdbTypeList = mapper.convertValue(results, TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, CmdbTypeVO::class.java)) as List<CmdbTypeVO>

        return cmdbTypeList[0]
    }

    /**
     * Returns all attributes of the class. An empty result logs an error and throws, which stops
     * both build methods before any row is made.
     */
    private fun getCMDBAttributeList(classId: String): List<CmdbAttributeVO> {
        val results = sqlExecutor.executeQuery(itsmConnection, queryProvider.getQuery(Constants.ITSMQuery.GET_ATTR_IN_CLASS.value, setOf(classId)))
        if(results.isEmpty()) {
            this.logger.error("[classId: $classId] ${Constants.ERROR.NOT_FOUND_CLASS_CMDB_ATTRIBUTE.msg}")
            throw Exception(Constants.ERROR.NOT_FOUND_CLASS_CMDB_ATTRIBUTE.msg)
        }

        val cmdbAttributeList = mapper.convertValue(results, TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, CmdbAttributeVO::class.java)) as List<CmdbAttributeVO>

        return cmdbAttributeList
    }

    /**
     * Resolves the children of each group-list attribute. Each group attribute's attributeValue is
     * JSON whose option array lists child ids; all ids go into one lookup query, and the results
     * are emitted per parent in option order. For example, G with options A1 and A2 gives two
     * entries with parent G and children A1 and A2, and an id with no child row is skipped. With
     * no group attributes the query is skipped and the list is empty.
     */
    private fun getCMDBChildAttributeList(cmdbAttributeList: List<CmdbAttributeVO>): List<CmdbAttributeGroupVO> {
        val attributeMap = LinkedHashMap<String,Set<String>>()
        val cAttributeIds = LinkedHashSet<String>()
        cmdbAttributeList.forEach {
            if(it.attributeType == Constants.AttributeType.GROUP_LIST.value) {
                // readValue parses the stored JSON string, and malformed JSON throws.
                val attributeValue = mapper.readValue(it.attributeValue, LinkedHashMap::class.java)
                val options = mapper.convertValue(attributeValue["option"], TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, LinkedHashMap::class.java)) as List<LinkedHashMap<String,Any>>
                val ids = LinkedHashSet<String>()
                options.forEach { option ->
                    ids.add("${option["id"]}")
                    // This addAll runs once per option on a growing set. The set drops duplicates,
                    // so the end result is every id of every group.
                    cAttributeIds.addAll(ids)
                }
                attributeMap[it.attributeId] = ids

            }
        }
        val cAttributeList = ArrayList<CmdbAttributeGroupVO>()
        if(cAttributeIds.isNotEmpty()) {
            val cResults = sqlExecutor.executeQuery(itsmConnection, queryProvider.getQuery(Constants.ITSMQuery.GET_CHILD_ATTR_IN_ATTR.value, cAttributeIds))

            val cAttributeResults = mapper.convertValue(
                cResults,
                TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, CmdbAttributeVO::class.java)
            ) as List<CmdbAttributeVO>

            attributeMap.forEach { (key, value) ->
                val childAttributeList = ArrayList<CmdbAttributeVO>()
                value.forEach { cAttributeId ->
                    cAttributeResults.find { it.attributeId == cAttributeId }?.let { cAttribute ->
                        childAttributeList.add(cAttribute)
                    }
                }

                // The parent group id goes in second position and the child's id third; the
                // builders match attributeId against the group and read cAttributeId as the child.
                childAttributeList.forEach {
                    cAttributeList.add(
                        CmdbAttributeGroupVO(
                            it.mappingId,
                            key,
                            it.attributeId,
                            it.attributeName,
                            it.attributeDesc,
                            it.attributeType,
                            it.attributeText,
                            it.attributeValue
                        )
                    )
                }
            }
        }

        return cAttributeList
    }

    /**
     * A failure is logged and thrown, so no new CI is built without a number.
     */
    private fun getCINo(service: ServiceVO): String {
        var ciNo = ""
        try {
            // Makes one remote call per getNewData call, whatever the number of ids.
            ciNo = restTemplateProvider.getTicketingNumbering(service.numberingId)
            logger.info("[${service.serviceId}] Get new ci_no: $ciNo")
        } catch (e: Exception) {
            logger.error("ERROR: Get new ci_no")
            e.printStackTrace()
            throw e
        }
        return ciNo
    }


    /**
     * Filters rows with the same template stringification as getMappingIds, so null cells match
     * the id null. Row order is kept, and it decides which row is results[0].
     */
    private fun getResultsInCIMappingId(service: ServiceVO, mappingId: String, queryResult: List<Map<String, Any?>>): List<Map<String, Any?>> {
        val results = ArrayList<Map<String, Any?>>()
        queryResult.forEach { result ->
            if ("${result[service.ciMappingId]}" == mappingId) {
                results.add(result)
            }
        }
        if(logger.isDebugEnabled) {
            logger.debug("mapping-id : [$mappingId] results")
            results.forEach {
                logger.debug(it.toString())
            }
        }

        return results
    }

    /**
     * Every step shares one connection with autoCommit off, so the numbering update, the IF table
     * insert and the cmdb write commit together. commit runs only when all steps returned true.
     * Each step runs only if the one before succeeded. A failed step is rolled back, an exception
     * is thrown on to the caller, and the connection is closed in every case.
     */
    fun execute(results: List<ResultVO>, mapping: MappingVO) {
        // If the shared DBConnection returns null, the let block is skipped, and nothing runs or
        // throws.
        val conn = dbConnection.getConnection(itsmConnection)
        conn?.let {
            try {
                it.autoCommit = false

                // (1) ci numbering 업데이트
                var isSuccess = updateCINo(results, mapping.services, it)
                // (2) if_ table insert
                if (isSuccess) {
                    isSuccess = ifService.saveIFTable(results, it)
                }

                // (3-1) cmdb table update
                if (isSuccess) {
                    // Exactly one target is used. CMDB writes through database on the same
                    // connection, DOCUMENT posts through document without it, and any other target
                    // logs an error and counts as a failure.
                    isSuccess = if (mapping.target == Constants.Target.CMDB.value) {
                        database.save(results, it)
                        // (3-2) Document api post
                    } else if (mapping.target == Constants.Target.DOCUMENT.value) {
                        document.callPostDocument(results)
                    } else {
                        logger.error(Constants.ERROR.NOT_FOUND_TARGET.msg)
                        false
                    }
                }

                if (isSuccess) {
                    it.commit()
                } else if (!it.isClosed) {
                    // A failed batch has already rolled back and closed the connection.
                    it.rollback()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                it.rollback()
                throw e
            } finally {
                it.close()
            }
        }
    }
    /**
     * Builds one (maxCINo, numberingId) pair for each result whose service matches a configured
     * service and that handed out a CI number; a result with no new CI keeps the rule's last
     * number. The pair order has to match the placeholders of CI_NUMBERING_UPDATE. With no pairs,
     * no batch runs and the result is true.
     */
    private fun updateCINo(results: List<ResultVO>, services: List<ServiceVO>, conn: Connection): Boolean {
        var isSuccess = true

        val valueArrayList = ArrayList<ArrayList<String?>>()
        // Services form the outer loop, so pairs follow service order. A service matched by
        // several results yields several pairs for the same numberingId.
        services.forEach { service ->
            results.forEach { result ->
                if(service.serviceId == result.service && result.createData.maxCINo.isNotEmpty()) {
                    val valueArray = ArrayList<String?>()
                    valueArray.add(result.createData.maxCINo)
                    valueArray.add(service.numberingId)
                    valueArrayList.add(valueArray)
                }
            }
        }
        if (valueArrayList.isNotEmpty()) {
            // The Boolean from executeBatch becomes this step's result, which decides whether
            // execute goes on to the IF table insert.
            isSuccess = sqlExecutor.executeBatch(conn, queryProvider.getQuery(Constants.Query.CI_NUMBERING_UPDATE.value), valueArrayList)
        }

        return isSuccess
    }
}
