package manager.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import constants.Constants.API_TOKEN_KEY
import constants.Constants.ComponentType
import constants.Constants.DocumentQuery
import constants.Constants.DocumentUnit
import constants.Constants.ERROR
import constants.Constants.ReservedWord
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.slf4j.LoggerFactory
import org.springframework.http.HttpEntity
import org.springframework.http.HttpMethod
import org.springframework.http.ResponseEntity
import org.springframework.web.client.RestTemplate
import provider.RestTemplateProvider
import provider.SqlExecutor
import provider.UtilProvider
import provider.sql.QueryProvider
import vo.cmdb.CmdbAttributeVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.RequestCIComponentVO
import vo.cmdb.RequestComponentVO
import vo.cmdb.RequestDocumentVO
import vo.cmdb.ResultDataVO
import vo.cmdb.ResultVO
import vo.config.ConfigVO
import vo.config.ConnectionVO
import vo.mapping.MappingVO

/**
 * Builds document request bodies from generation results, shaped by mapping.document.unit, and
 * posts them to the document API. Attribute definitions are read through itsmConnection.
 */
class Document (
    private val queryProvider: QueryProvider,
    private val sqlExecutor: SqlExecutor,
    private val restTemplateProvider: RestTemplateProvider,
    private val config: ConfigVO,
    private val mapping: MappingVO,
    private val itsmConnection: ConnectionVO
) {
    private val logger = LoggerFactory.getLogger(this::class.java)
    /**
     * JavaTimeModule lets this mapper convert java.time values that appear in query rows.
     */
    private val mapper: ObjectMapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())
    /**
     * This gives a 12-digit stamp to the minute, so documents built within the same minute get the
     * same title suffix.
     */
    private val pattern = DateTimeFormatter.ofPattern("yyyyMMddHHmm")

    /**
     * Call an API to create a document.
     * @param results generation results
     * @return Returns true if document creation is successful. (true / false)
     */
    fun callPostDocument(results: List<ResultVO>)
        : Boolean
    {
        var isSuccess = true
        // create a document.
        val documentList = this.createDocument(results)
        // http header setting
        val headers = restTemplateProvider.headers
        // http template setting
        val restTemplate = restTemplateProvider.restTemplate
        // get the API token.
        if (config.options.accessToken.url.isNotEmpty()) {
            // Token retrieval runs outside the try block, so its exceptions propagate to the
            // caller instead of producing false.
            val token = getApiToken(restTemplate)
            // An empty token leaves the Authorization header unset, and the document request is
            // sent without it.
            if (token.isNotEmpty()) {
                headers[API_TOKEN_KEY] = token
            }
        }
        // http entity setting
        val httpEntity = HttpEntity(documentList, headers)
        // Any exception from the post is logged and turned into false. The caller only sees the
        // boolean.
        try {
            restTemplate.postForEntity(config.options.documentApiUrl, httpEntity, String::class.java)
            logger.info("Successfully created the document.")
        } catch (e: Exception) {
            isSuccess = false
            logger.error(ERROR.FAILED_API_DOCUMENT.msg)
            e.printStackTrace()
        }
        return isSuccess
    }

    /**
     * Get the API token.
     * @param restTemplate Default Rest Template
     * @return token
     */
    private fun getApiToken(restTemplate: RestTemplate)
            : String
    {
        var token = ""
        if (config.options.accessToken.url.isNotEmpty()) {
            // http header setting
            val headers = restTemplateProvider.headers
            // The sent userId and password are the output of getDecrypt, not the raw configured
            // values.
            headers["userId"] = UtilProvider().getDecrypt(config.options.accessToken.userId)
            headers["password"] = UtilProvider().getDecrypt(config.options.accessToken.password)
            // http entity setting
            val requestEntity = HttpEntity<String>(null, headers)
            // get the API token
            val response: ResponseEntity<String> = restTemplate.exchange(
                config.options.accessToken.url,
                HttpMethod.GET,
                requestEntity,
                String::class.java
            )
            // The response body must be a JSON object, and the token is read from its access_token
            // key.
            val responseObject = mapper.readValue(response.body, LinkedHashMap::class.java)
            token = (responseObject)["access_token"].toString()
        }
        return token
    }

    /**
     * Create a request body to create a document.
     * @param results generation results
     * @return request document list
     */
    private fun createDocument(results: List<ResultVO>)
        : List<RequestDocumentVO>
    {
        // request document list
        val requestDocumentList = mutableListOf<RequestDocumentVO>()
        // document creation
        val unit = mapping.document.unit
        // An unit value matching none of the three leaves the list empty, and callPostDocument
        // still posts that empty list.
        if (unit == DocumentUnit.PROCESSING.value) {
            // processing unit document
            requestDocumentList.add(createProcessingDocument(mapping, results))
        } else if (unit == DocumentUnit.SERVICE.value) {
            // service unit document
            requestDocumentList.addAll(createServiceDocument(mapping, results))
        } else if (unit == DocumentUnit.CI.value) {
            // ci unit document
            requestDocumentList.addAll(createCIDocument(mapping, results))
        }
        return requestDocumentList
    }

    /**
     * Create a processing unit document request body.
     * @param mapping mapping data
     * @param results generation results
     * @return request document
     */
    private fun createProcessingDocument(mapping: MappingVO, results: List<ResultVO>)
            : RequestDocumentVO
    {
        // request document
        val documentTitle = mapping.document.title.content + "_" + pattern.format(LocalDateTime.now())
        // The target component id is also used as the default operation id.
        val requestDocument = RequestDocumentVO(
            documentId = mapping.document.documentId,
            assigneeUserId = mapping.document.assigneeId,
            defaultOperationId = mapping.document.targetComponentId,
            defaultComponentValue = getDefaultComponentValue(documentTitle)
        )
        // request CI list
        val requestCIList = mutableListOf<CmdbCIVO>()
        // request component list
        val requestComponentList = mutableListOf<RequestCIComponentVO>()
        // request document
        for (result in results) {
            // init attributes
            val attributes = getInitAttributes(mapping, result)
            // created CIs
            for (ci in result.createData.ciList) {
                // request CI list add
                requestCIList.add(ci)
                // request component list add
                requestComponentList.add(getRequestComponent(attributes, ci, result.createData))
            }
            // updated CIs
            for (ci in result.updateData.ciList) {
                // request CI list add
                requestCIList.add(ci)
                // request component list add
                requestComponentList.add(getRequestComponent(attributes, ci, result.updateData))
            }
        }
        // request CI set
        requestDocument.ciData = requestCIList
        requestDocument.ciComponentData = requestComponentList
        return requestDocument
    }

    /**
     * Create a service unit document request body.
     * @param mapping mapping data
     * @param results generation results
     * @return request document list
     */
    private fun createServiceDocument(mapping: MappingVO, results: List<ResultVO>)
            : List<RequestDocumentVO>
    {
        // request document list
        val requestDocumentList = mutableListOf<RequestDocumentVO>()
        // request document
        for (result in results) {
            // request document
            val documentTitle = mapping.document.title.content + "_" + result.service
            // Results with the same service get identical titles.
            val requestDocument = RequestDocumentVO(
                documentId = mapping.document.documentId,
                assigneeUserId = mapping.document.assigneeId,
                defaultOperationId = mapping.document.targetComponentId,
                defaultComponentValue = getDefaultComponentValue(documentTitle)
            )
            // request CI list
            val requestCIList = mutableListOf<CmdbCIVO>()
            // request component list
            val requestComponentList = mutableListOf<RequestCIComponentVO>()
            // init attributes
            val attributes = getInitAttributes(mapping, result)
            // created CIs
            for (ci in result.createData.ciList) {
                // request CI list add
                requestCIList.add(ci)
                // request component list add
                requestComponentList.add(getRequestComponent(attributes, ci, result.createData))
            }
            // updated CIs
            for (ci in result.updateData.ciList) {
                // request CI list add
                requestCIList.add(ci)
                // request component list add
                requestComponentList.add(getRequestComponent(attributes, ci, result.updateData))
            }
            // request CI set
            requestDocument.ciData = requestCIList
            requestDocument.ciComponentData = requestComponentList
            requestDocumentList.add(requestDocument)
        }
        return requestDocumentList
    }

    /**
     * Create an individual document request body.
     * @param mapping mapping data
     * @param results generation results
     * @return request document list
     */
    private fun createCIDocument(mapping: MappingVO, results: List<ResultVO>)
            : List<RequestDocumentVO>
    {
        // request document list
        val requestDocumentList = mutableListOf<RequestDocumentVO>()
        // request document
        for (result in results) {
            // The title is computed once per result, and the updated CIs' indices follow the
            // created ones. Results handled within the same minute repeat titles.
            val title = mapping.document.title.content + "_" + pattern.format(LocalDateTime.now())
            // init attributes
            val attributes = getInitAttributes(mapping, result)
            // created CIs
            result.createData.ciList.forEachIndexed { index, ci ->
                // request document
                val requestDocument = RequestDocumentVO(
                    documentId = mapping.document.documentId,
                    assigneeUserId = mapping.document.assigneeId,
                    defaultOperationId = mapping.document.targetComponentId,
                    defaultComponentValue = getDefaultComponentValue(title + "_${index}")
                )
                // request component
                val requestComponent = getRequestComponent(attributes, ci, result.createData)
                // request CI set
                requestDocument.ciData = mutableListOf(ci)
                requestDocument.ciComponentData = mutableListOf(requestComponent)
                // request document list add
                requestDocumentList.add(requestDocument)
            }
            // updated CIs
            result.updateData.ciList.forEachIndexed { index, ci ->
                // request document
                val requestDocument = RequestDocumentVO(
                    documentId = mapping.document.documentId,
                    assigneeUserId = mapping.document.assigneeId,
                    defaultOperationId = mapping.document.targetComponentId,
                    defaultComponentValue = getDefaultComponentValue(title + "_${result.createData.ciList.size + index}")
                )
                // request component
                val requestComponent = getRequestComponent(attributes, ci, result.updateData)
                // request CI set
                requestDocument.ciData = mutableListOf(ci)
                requestDocument.ciComponentData = mutableListOf(requestComponent)
                // request document list add
                requestDocumentList.add(requestDocument)
            }
        }
        return requestDocumentList
    }

    // Specifies the value of the attribute of the CI.
    private fun setCIAttributeData(ci: CmdbCIVO, data: ResultDataVO, ciAttributes: List<LinkedHashMap<String, Any?>>)
        : List<LinkedHashMap<String, Any?>>
    {
        // filter CI data
        val ciDataList = data.ciDataList.filter { ci.ciId == it.ciId }
        // Specifies the value of the CI data.
        for (ciData in ciDataList) {
            // Specifies the value of the attribute.
            for (ciAttribute in ciAttributes) {
                // Attributes with no matching row keep their initial value, "" or "none|". If
                // several rows share an attributeId, the last one wins.
                if (ciData.attributeId == ciAttribute["id"].toString()) {
                    ciAttribute["value"] = ciData.value
                }
            }
        }
        return ciAttributes
    }

    // Specifies the value of the CI attribute of the group list attribute.
    private fun setCIAttributeGroupData(ci: CmdbCIVO, data: ResultDataVO, ciAttributes: List<LinkedHashMap<String, Any?>>)
        : List<LinkedHashMap<String, Any?>>
    {
        // filter CI data
        val ciGroupListDataList = data.ciGroupListDataList.filter { ci.ciId == it.ciId }
        // Specifies the value of the attribute.
        for (ciAttribute in ciAttributes) {
            // Group-list child attributes in the initial list act as templates. Each matching
            // group-list row adds one copy, so the output is ordered by child template and then by
            // row order, not by seq. For example, children A and B with rows (seq 1: A, B) and
            // (seq 2: A, B) give A1, A2, B1, B2.
            if (ciAttribute["type"].toString() == ComponentType.GROUP_LIST.value) {
                // createAttribute childAttributes
                val childAttributesList = mutableListOf<LinkedHashMap<String, Any?>>()
                // get childAttributes
                val childAttributes = mapper.convertValue(
                    ciAttribute["childAttributes"],
                    TypeFactory.defaultInstance().constructCollectionLikeType(
                        List::class.java,
                        LinkedHashMap::class.java
                    )
                ) as List<LinkedHashMap<String, Any?>>
                // Specifies the value of the attribute.
                for (childAttribute in childAttributes) {
                    for (ciGroupListData in ciGroupListDataList) {
                        if (ciGroupListData.attributeId == ciAttribute["id"].toString() &&
                            childAttribute["id"].toString() == ciGroupListData.cAttributeId) {
                            // copy map
                            val copyMap = LinkedHashMap(childAttribute)
                            // Specifies the value of the attribute.
                            copyMap["value"] = ciGroupListData.cValue
                            copyMap["seq"] = ciGroupListData.cAttributeSeq
                            // add
                            childAttributesList.add(copyMap)
                        }
                    }
                }
                // With no matching rows, the templates from getInitAttributes stay in place with
                // empty values and seq 0.
                if (childAttributesList.isNotEmpty()) {
                    // Specifies the value of the childAttributes.
                    ciAttribute["childAttributes"] = childAttributesList
                }
            }
        }
        return ciAttributes
    }

    /**
     * Get the request component.
     * @param attributes all attributes
     * @param ci create or update ci
     * @param data create or update data
     * @return request component
     */
    private fun getRequestComponent(attributes: List<LinkedHashMap<String, Any?>>, ci: CmdbCIVO, data: ResultDataVO)
        : RequestCIComponentVO
    {
        // copy attributes
        val copies = mutableListOf<LinkedHashMap<String, Any?>>()
        // This is a shallow copy of each attribute map. It is enough because value is overwritten
        // and childAttributes is replaced with a new list, never mutated, so the attributes shared
        // by every CI of a result stay untouched.
        for (attribute in attributes) {
            copies.add(LinkedHashMap(attribute))
        }
        // Specifies the value of the attributes.
        var ciAttributes = setCIAttributeData(ci, data, copies)
        // Specifies the value of the attribute.
        ciAttributes = setCIAttributeGroupData(ci, data, ciAttributes)
        // Tags and related CI data are always sent as empty lists.
        val valueMap = LinkedHashMap<String, Any?>()
        valueMap["ciAttributes"] = ciAttributes
        valueMap["ciTags"] = mutableListOf<LinkedHashMap<String, Any?>>()
        valueMap["relatedCIData"] = mutableListOf<LinkedHashMap<String, Any?>>()
        // create request component
        val targetComponentId = mapping.document.targetComponentId
        return RequestCIComponentVO(ci.ciId, targetComponentId, valueMap, "")
    }

    /**
     * Get initial attributes for generating document request body.
     * @param mapping mapping data
     * @param result result data
     * @return init attributes
     */
    private fun getInitAttributes(mapping: MappingVO, result: ResultVO)
        : List<LinkedHashMap<String, Any?>>
    {
        // all attributes
        val allAttributes = mutableListOf<Map<String, Any?>>()
        // Find the CI type alias, matching the service id, in the mapping information.
        for (service in mapping.services) {
            // Every service entry whose serviceId matches adds its attributes, so duplicate
            // entries add them twice. This query runs once per result.
            if (result.service == service.serviceId) {
                allAttributes.addAll(
                    sqlExecutor.executeQuery(
                        itsmConnection,
                        queryProvider.getQuery(DocumentQuery.GET_CI_ALL_ATTR_IN_ALIAS.value, setOf(service.ciTypeAlias))
                    )
                )
            }
        }
        // c_attr_id
        val cAttributeIds = mutableSetOf<String>()
        // Get the C_attr_id in the attribute_value.
        for (attribute in allAttributes) {
            // Option ids from all group-list attributes go into one set, so duplicates are dropped
            // and chain attributes are fetched in a single query.
            if (attribute["attribute_type"].toString() == ComponentType.GROUP_LIST.value) {
                val attributeValue = mapper.readValue(attribute["attribute_value"].toString(), LinkedHashMap::class.java)
                val options = mapper.convertValue(
                    attributeValue["option"],
                    TypeFactory.defaultInstance().constructCollectionLikeType(
                        List::class.java,
                        LinkedHashMap::class.java
                    )
                ) as List<LinkedHashMap<String, Any?>>
                for (option in options) {
                    cAttributeIds.add(option["id"].toString())
                }
            }
        }
        // chain attributes
        val cAllAttributes = mutableListOf<CmdbAttributeVO>()
        // c_attr_id exists here
        if (cAttributeIds.isNotEmpty()) {
            // This query only runs when at least one group-list attribute has options.
            val cResults = sqlExecutor.executeQuery(
                itsmConnection,
                queryProvider.getQuery(DocumentQuery.GET_CI_ATTR_IN_ATTR.value, cAttributeIds)
            )
            // Row keys must map to CmdbAttributeVO properties for this conversion to succeed.
            val converted = mapper.convertValue(
                cResults,
                TypeFactory.defaultInstance().constructCollectionType(
                    List::class.java,
                    CmdbAttributeVO::class.java
                )
            ) as List<CmdbAttributeVO>
            cAllAttributes.addAll(converted)
        }
        // value attribute
        val valueAttributeList = mutableListOf<LinkedHashMap<String, Any?>>()
        // Create an initial attribute corresponding to the mapping information.
        for (attribute in allAttributes) {
            val attributeMap = LinkedHashMap<String, Any?>()
            attributeMap["id"] = attribute["attribute_id"].toString()
            attributeMap["type"] = attribute["attribute_type"].toString()
            // Custom code attributes start as "none|", and all others start empty.
            attributeMap["value"] = if (attribute["attribute_type"].toString() == ComponentType.CUSTOM_CODE.value) "none|" else ""
            // create group list attribute
            if (attribute["attribute_type"].toString() == ComponentType.GROUP_LIST.value) {
                // attribute_value is parsed again here with the same steps as when collecting the
                // ids, and it must hold an option list.
                val attributeValue = mapper.readValue(attribute["attribute_value"].toString(), LinkedHashMap::class.java)
                val options = mapper.convertValue(
                    attributeValue["option"],
                    TypeFactory.defaultInstance().constructCollectionLikeType(
                        List::class.java,
                        LinkedHashMap::class.java
                    )
                ) as List<LinkedHashMap<String, Any?>>
                // createAttribute cAttribute List
                val cAttributeMapList = mutableListOf<LinkedHashMap<String, Any?>>()
                for (option in options) {
                    val cAttributeMap = LinkedHashMap<String, Any?>()
                    // set id
                    cAttributeMap["id"] = option["id"].toString()
                    // set attribute type, value and seq of the matching chain attribute
                    for (cAttribute in cAllAttributes) {
                        // Only the first chain attribute with the option id is used. An option
                        // with no matching chain attribute keeps only its id, without type, value
                        // or seq.
                        if (cAttribute.attributeId == option["id"].toString()) {
                            cAttributeMap["type"] = cAttribute.attributeType
                            // set value
                            cAttributeMap["value"] = ""
                            // set seq
                            cAttributeMap["seq"] = 0
                            break
                        }
                    }
                    cAttributeMapList.add(cAttributeMap)
                }
                // set childAttribute
                attributeMap["childAttributes"] = cAttributeMapList
            }
            // add attribute
            valueAttributeList.add(attributeMap)
        }
        return valueAttributeList
    }

    // Setting default values for document component.
    private fun getDefaultComponentValue(documentTitle: String)
            : List<RequestComponentVO>
    {
        // default component value
        val defaultComponentValueList = mutableListOf<RequestComponentVO>()
        // Setting the document title.
        defaultComponentValueList.add(
            RequestComponentVO(mapping.document.title.componentId, documentTitle)
        )
        // Adds the required values.
        for (element in mapping.document.default) {
            // Each "now" calls LocalDateTime.now() on its own, so the times can differ slightly
            // from one another and from the title stamp. toString gives the ISO-8601 local form,
            // not the title pattern.
            var value: Any? = element.value
            // value is "now" -> LocalDateTime.now()
            if (element.value == ReservedWord.NOW.value) {
                value = LocalDateTime.now()
            }
            defaultComponentValueList.add(
                RequestComponentVO(element.key, value.toString())
            )
        }
        return defaultComponentValueList
    }
}
