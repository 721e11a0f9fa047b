/*
 * Runs one synchronization pass over every service in the mapping. The constructor stores the
 * config and mapping and initializes a ZeniusService with them before any other call. For each
 * service, executeManager queries source rows and derives mapping ids. It splits those ids into
 * new and existing ones against the CIs already found, then builds create and update data.
 * Services with any non-empty list are collected, and a single execute call at the end writes all
 * of them together.
 */
package manager

import manager.service.ZeniusService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vo.cmdb.ResultDataVO
import vo.cmdb.ResultVO
import vo.config.ConfigVO
import vo.mapping.MappingVO

class ZeniusManager (config: ConfigVO, mapping: MappingVO) {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    private val config: ConfigVO
    private val mapping: MappingVO
    private val zeniusService = ZeniusService()

    init {
        this.config = config
        this.mapping = mapping

        // Runs in init, so the service already has config and mapping before executeManager makes
        // its first query.
        this.zeniusService.initialize(this.config, this.mapping)
    }

    fun executeManager() {
        val results = mutableListOf<ResultVO>()

        for (service in this.mapping.services) {
            logger.info("[${service.serviceId}] Running --------------------------------------------------------------")
            val queryResult = zeniusService.getQueryResults(service)
            val mappingIds = zeniusService.getMappingIds(service, queryResult)
            val existCIList = zeniusService.getIFCmdbCIList(service, mappingIds)
            val newMappingIds = zeniusService.getNewMappingIds(service, mappingIds, existCIList)
            // existCIList is used twice: to split the ids here and to build the update data below.
            val existMappingIds = zeniusService.getExistMappingIds(service, mappingIds, existCIList)

            // Starts with an empty ResultDataVO, so the emptiness check below still works when
            // there are no new ids and getNewData is skipped.
            var createData = ResultDataVO()
            if (newMappingIds.isNotEmpty()) {
                createData = zeniusService.getNewData(service, newMappingIds, queryResult)
            }

            var updateData = ResultDataVO()
            if (existMappingIds.isNotEmpty()) {
                updateData = zeniusService.getUpdateData(service, existMappingIds, queryResult, existCIList)
            }
            // A service is added only if at least one of its six lists has entries; for example,
            // zero new ids plus update data with three empty lists leaves it out.
            if (createData.ciList.isEmpty() && createData.ciDataList.isEmpty() && createData.ciGroupListDataList.isEmpty() &&
                updateData.ciList.isEmpty() && updateData.ciDataList.isEmpty() && updateData.ciGroupListDataList.isEmpty()
            ) {

            } else {
                results.add(ResultVO(service.serviceId, createData, updateData))
            }

            logger.info("[${service.serviceId}] Finish ---------------------------------------------------------------")
        }

        // execute runs once for all services, or not at all when nothing changed; the completion
        // message is logged in both cases.
        if (results.isNotEmpty()) {
            zeniusService.execute(results, this.mapping)
        } else {
            logger.info("No data has been changed.")
        }

        logger.info("Data synchronization is complete.")
    }
}
