package manager.service

import constants.Constants.ERROR
import constants.Constants.IFSaveType
import java.sql.Connection
import org.slf4j.LoggerFactory
import provider.SqlExecutor
import provider.sql.QueryProvider
import vo.cmdb.CmdbCIDataVO
import vo.cmdb.CmdbCIGroupListDataVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.ResultVO

/**
 * 수집한 데이터 번들을 Interface 테이블(수집 테이블)에 저장하기 위한 Service
 *
 * @param queryProvider  쿼리를 제공해주는 provider
 * @param sqlExecutor 실제 DB에 쿼리를 실행하는 executor
 */
class IFService(
    private val queryProvider: QueryProvider,
    private val sqlExecutor: SqlExecutor
) {
    private val logger  = LoggerFactory.getLogger(this::class.java)

    /**
     * 수집한 데이터번들 IF테이블에 저장
     *
     * @param results               서비스별 수집한 CI정보 목록
     *
     * @param conn                  DB Connection
     *
     * @return
     *         저장 성공 여부
     */
    fun saveIFTable(results: List<ResultVO>, conn: Connection): Boolean {

        // Updates run only after every create batch succeeded, so a create failure means no update
        // or delete statement is issued in this call.
        var isSuccess = saveIFCreate(conn, results)

        if (isSuccess) isSuccess = saveIFUpdate(conn, results)

        // The counts come from the input lists, not from affected rows. They are logged only when
        // both phases succeed.
        if (isSuccess) {
            logger.info("IF CMDB saving has been success.")
            for (result in results) {
                logger.info("IF Table [" + result.service +"] CI Created. (count: " + result.createData.ciList.size + ")")
                logger.info("IF Table [" + result.service +"] CI Updated. (count: " + result.updateData.ciList.size + ")")
            }
        } else {
            logger.error(ERROR.FAILED_IF_CMDB_SAVE.msg)
        }

        return isSuccess
    }


    /**
     * CI정보 신규 등록을 위한 DB저장 - 신규등록 된 데이터 IF 테이블에 저장
     *
     * @param conn                DB 커넥션 정보
     *
     * @param results             IF 테이블에 저장할 데이터
     *
     * @return
     *        신규등록 성공 여부
     */
    private fun saveIFCreate(conn: Connection, results: List<ResultVO>): Boolean {
        var type: String? = null
        var isSuccess = true


        // Once any batch fails, isSuccess stays false and every later batch and result is skipped.
        // Batches already run on conn are not undone here. An empty results list returns true.
        for (result in results) {

            // IF_CMDB_CI (IF)
            if (isSuccess) {
                // For each result, the CI rows are written first, then its data rows, then its
                // group-list rows.
                type = IFSaveType.IF_CI_CREATE.value
                isSuccess = sqlExecutor.executeBatch(conn, queryProvider.getSaveQuery(type), setValueArray(type, result))
            }

            // IF_CMDB_CI_DATA (IF)
            if (isSuccess) {
                type = IFSaveType.IF_CI_DATA_CREATE.value
                isSuccess = sqlExecutor.executeBatch(conn, queryProvider.getSaveQuery(type), setValueArray(type, result))
            }

            // IF_CMDB_CI_GROUP_LIST_DATA (IF)
            if (isSuccess) {
                type = IFSaveType.IF_CI_GROUP_LIST_DATA_CREATE.value
                isSuccess = sqlExecutor.executeBatch(conn, queryProvider.getSaveQuery(type), setValueArray(type, result))
            }
        }

        return isSuccess
    }


    /**
     * CI정보 업데이트를 위한 DB저장 - IF 테이블에 데이터 저장
     *
     * @param conn              DB 커넥션 정보
     *
     * @param results           데이터 저장 한 서비스별 결과 목록
     *
     * @return
     *          업데이트 성공 여부
     */
    private fun saveIFUpdate(conn: Connection, results: List<ResultVO>): Boolean
    {
        var type: String? = null
        var isSuccess = true


        for (result in results) {

            // 업데이트 된 데이터의 CI-Data, CI-Group-List-Data 데이터만 삭제
            if (isSuccess) {
                // Existing data and group-list rows of the updated CIs are deleted before the same
                // keys are inserted again below, so those rows end up replaced, not duplicated.
                isSuccess = deleteIFCmdbCI(conn, result.updateData.ciDataList, result.updateData.ciGroupListDataList)
            }

            // IF_CMDB_CI (IF)
            if (isSuccess) {
                type = IFSaveType.IF_CI_UPDATE.value
                isSuccess = sqlExecutor.executeBatch(conn, queryProvider.getSaveQuery(type), setValueArray(type, result))
            }

            // IF_CMDB_CI_DATA (IF)
            if (isSuccess) {
                type = IFSaveType.IF_CI_DATA_UPDATE.value
                isSuccess = sqlExecutor.executeBatch(conn, queryProvider.getSaveQuery(type), setValueArray(type, result))
            }

            // IF_CMDB_CI_GROUP_LIST_DATA (IF)
            if (isSuccess) {
                type = IFSaveType.IF_CI_GROUP_LIST_DATA_UPDATE.value
                isSuccess = sqlExecutor.executeBatch(conn, queryProvider.getSaveQuery(type), setValueArray(type, result))
            }
        }

        return isSuccess
    }


    /**
     * 저장할 IF테이블에 맞게 데이터 삽입 설정
     *
     * @param type
     *          쿼리의 Type
     *
     * @param result
     *          IF 테이블에 저장할 데이터
     *
     * @return
     *          IF 테이블에 SQL문에 따른 정보를 저장하기 위한 MutableList 배열
     */
    private fun setValueArray(type: String, result: ResultVO): MutableList<List<Any?>> {
        val valueArrayList: MutableList<List<Any?>> = mutableListOf()

        // A type that matches no branch yields an empty list.
        when (type) {
            IFSaveType.IF_CI_CREATE.value -> valueArrayList.addAll(setCIValue(result.createData.ciList, IFSaveType.IF_CI_CREATE))
            IFSaveType.IF_CI_DATA_CREATE.value -> valueArrayList.addAll(setCIDataValue(result.createData.ciDataList))
            IFSaveType.IF_CI_GROUP_LIST_DATA_CREATE.value -> valueArrayList.addAll(setCIGroupListDataValue(result.createData.ciGroupListDataList))
            IFSaveType.IF_CI_UPDATE.value -> valueArrayList.addAll(setCIValue(result.updateData.ciList, IFSaveType.IF_CI_UPDATE))
            IFSaveType.IF_CI_DATA_UPDATE.value -> valueArrayList.addAll(setCIDataValue(result.updateData.ciDataList))
            IFSaveType.IF_CI_GROUP_LIST_DATA_UPDATE.value -> valueArrayList.addAll(setCIGroupListDataValue(result.updateData.ciGroupListDataList))
        }

        return valueArrayList
    }


    /**
     * IF_CMDB_CI 테이블의 데이터셋
     *
     * @param result
     *          IF_CMDB_CI 테이블에 저장할 데이터
     *
     * @param ifSaveType
     *          CI 데이터의 신규생성/업데이트를 판별하기 위한 enum
     *
     * @return
     *          CI 정보를 DataSet 형태로 가공된 데이터
     *
     */
    private fun setCIValue(result: List<CmdbCIVO>, ifSaveType: IFSaveType): MutableList<List<Any?>> {

        val valueArrayList: MutableList<List<Any?>> = mutableListOf()

        for (cmdbCIVO in result) {

            val valueArray: MutableList<Any?> = mutableListOf()
            // Values are bound by position, so their order must match the placeholders of the
            // query for ifSaveType. For create, ciId comes first: [ciId, ciNo, ciName, ciDesc,
            // ciStatus, typeId, interlink, mappingId]. For update, ciId follows interlink: [ciNo,
            // ciName, ciDesc, ciStatus, typeId, interlink, ciId, mappingId]. Both have eight
            // values.
            if (ifSaveType == IFSaveType.IF_CI_CREATE) {
                valueArray.add(cmdbCIVO.ciId)
            }
            valueArray.add(cmdbCIVO.ciNo)
            valueArray.add(cmdbCIVO.ciName)
            valueArray.add(cmdbCIVO.ciDesc)
            valueArray.add(cmdbCIVO.ciStatus)
            valueArray.add(cmdbCIVO.typeId)
            valueArray.add(cmdbCIVO.interlink)
            if (ifSaveType == IFSaveType.IF_CI_UPDATE) {
                valueArray.add(cmdbCIVO.ciId)
            }
            valueArray.add(cmdbCIVO.mappingId)

            valueArrayList.add(valueArray)
        }
        return valueArrayList
    }


    /**
     * IF_CMDB_CI_DATA 테이블의 데이터셋
     *
     * @param result
     *          IF_CMDB_CI_DATA 테이블에 저장할 데이터
     *
     * @return
     *          CI 연관정보를 DataSet 형태로 가공된 데이터
     *
     */
    private fun setCIDataValue(result: List<CmdbCIDataVO>) : MutableList<List<Any?>> {

        val valueArrayList: MutableList<List<Any?>> = mutableListOf()
        for (cmdbCIDataVO in result) {

            val valueArray: MutableList<Any?> = mutableListOf()
            // Bound by position as ciId, attributeId, value, the same order for create and update.
            valueArray.add(cmdbCIDataVO.ciId)
            valueArray.add(cmdbCIDataVO.attributeId)
            valueArray.add(cmdbCIDataVO.value)

            valueArrayList.add(valueArray)
        }
        return valueArrayList
    }


    /**
     * IF_CMDB_CI_GROUP_LIST_DATA 테이블의 데이터셋
     *
     * @param result
     *          IF_CMDB_CI_GROUP_LIST_DATA 테이블에 저장할 데이터
     *
     * @return
     *          CI 그룹 테이블정보를 DataSet 형태로 가공된 데이터
     *
     */
    private fun setCIGroupListDataValue(result: List<CmdbCIGroupListDataVO>): MutableList<List<Any?>> {

        var valueArrayList: MutableList<List<Any?>> = mutableListOf()
        for (cmdbCIGroupListDataVO in result) {

            val valueArray: MutableList<Any?> = mutableListOf()
            // Five positional values: ciId, attributeId, cAttributeId, cAttributeSeq, cValue.
            valueArray.add(cmdbCIGroupListDataVO.ciId)
            valueArray.add(cmdbCIGroupListDataVO.attributeId)
            valueArray.add(cmdbCIGroupListDataVO.cAttributeId)
            valueArray.add(cmdbCIGroupListDataVO.cAttributeSeq)
            valueArray.add(cmdbCIGroupListDataVO.cValue)

            valueArrayList.add(valueArray)
        }

        return valueArrayList
    }


    /**
     * IF_CMDB_CI 테이블의 CI_DATA, CI_GROUP_LIST_DATA 삭제
     * 업데이트 된 CIId에 대한 정보를 지우고 다시 저장하기 위한 삭제 프로그램
     *
     * @param conn
     *          DB 커넥션 정보
     *
     * @param updateCmdbCIDataVOList
     *          업데이트된 CI 데이터 정보
     *
     * @param updateCmdbCIGroupListDataVOList
     *          업데이트 된 CI 그룹정보
     *
     * @return
     *          삭제 작업의 성공 여부
     *
     */
    private fun deleteIFCmdbCI(conn: Connection, updateCmdbCIDataVOList: List<CmdbCIDataVO>, updateCmdbCIGroupListDataVOList: List<CmdbCIGroupListDataVO>): Boolean {

        var isSuccess = true

        // An empty list issues no delete and leaves isSuccess true.
        if (updateCmdbCIDataVOList.isNotEmpty()) {
            val ciDatas: MutableList<LinkedHashMap<String, Any?>> = mutableListOf()
            for (cmdbCIDataVO in updateCmdbCIDataVOList) {
                // Data rows are deleted by the pair ciId and attributeId. value is not part of the
                // key.
                val data: LinkedHashMap<String, Any?> = linkedMapOf()
                data["ciId"] = cmdbCIDataVO.ciId
                data["attributeId"] = cmdbCIDataVO.attributeId
                ciDatas.add(data)
            }


            if (ciDatas.isNotEmpty()) {
                for (ciData in ciDatas) {
                    val sql = queryProvider.deleteIFCmdbCIData()
                    val valueArrayList: MutableList<List<Any?>> = mutableListOf()
                    for (ciData in ciDatas) {
                        val valueArray: MutableList<Any?> = mutableListOf()
                        // Bound in the order ciId, attributeId for the deleteIFCmdbCIData query.
                        valueArray.add(ciData["ciId"])
                        valueArray.add(ciData["attributeId"])
                        valueArrayList.add(valueArray)
                    }
                    isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
                }

            }

        }

        // The group-list delete is skipped when the data delete reported failure.
        if (isSuccess) {

            if (updateCmdbCIGroupListDataVOList.isNotEmpty()) {
                val groupCIDatas: MutableList<LinkedHashMap<String, Any?>> = mutableListOf()
                for (cmdbCIGroupListDataVO in updateCmdbCIGroupListDataVOList) {
                    // Group-list rows are deleted by four fields. cValue is not part of the key.
                    val data: LinkedHashMap<String, Any?> = linkedMapOf()
                    data["ciId"] = cmdbCIGroupListDataVO.ciId
                    data["attributeId"] = cmdbCIGroupListDataVO.attributeId
                    data["cAttributeId"] = cmdbCIGroupListDataVO.cAttributeId
                    data["cAttributeSeq"] = cmdbCIGroupListDataVO.cAttributeSeq
                    groupCIDatas.add(data)
                }


                if (groupCIDatas.isNotEmpty()) {
                    for (groupCIData in groupCIDatas) {
                        val sql = queryProvider.deleteIFCmdbCIGroupListData()
                        val valueArrayList: MutableList<List<Any?>> = mutableListOf()
                        for (groupCIData in groupCIDatas) {
                            val valueArray: MutableList<Any?> = mutableListOf()
                            // Bound in the order ciId, attributeId, cAttributeId, cAttributeSeq
                            // for the deleteIFCmdbCIGroupListData query.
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

}
