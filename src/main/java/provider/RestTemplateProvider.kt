package provider

import constants.Constants
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.web.client.RestTemplate
import vo.config.ConfigVO

/**
 * HTTP access to the ITSM API: JSON headers, a RestTemplate with the configured timeout and the
 * CI numbering call.
 */
class RestTemplateProvider(private val config: ConfigVO) {

    /**
     * A new instance on every read, so headers put on one request never travel on another.
     */
    val headers: HttpHeaders
        get() {
            val headers = HttpHeaders()
            headers.contentType = MediaType.APPLICATION_JSON
            return headers
        }

    val restTemplate: RestTemplate by lazy {
        val timeoutMillis = (config.options.timeoutSec ?: Constants.DEFAULT_TIMEOUT_SEC) * 1000
        val factory = SimpleClientHttpRequestFactory()
        factory.setConnectTimeout(timeoutMillis)
        factory.setReadTimeout(timeoutMillis)
        RestTemplate(factory)
    }

    /**
     * Asks the numbering API for the next CI number of the rule, e.g. CI-2026-0001.
     */
    fun getTicketingNumbering(numberingId: String): String {
        return restTemplate.getForObject("${config.options.numberingApiUrl}/{numberingId}", String::class.java, numberingId) ?: ""
    }
}
