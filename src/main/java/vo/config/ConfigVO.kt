package vo.config

/**
 * configuration.yml: the database connections and the options of the ITSM API.
 */
data class ConfigVO(
    val connections: List<ConnectionVO>,
    val options: OptionsVO = OptionsVO()
)

/**
 * A JDBC connection; id is "itsm" or "ems" and the password is stored encrypted.
 */
data class ConnectionVO(
    val id: String,
    val url: String,
    val user: String,
    val password: String
)

data class OptionsVO(
    val timeoutSec: Int? = null,
    val documentApiUrl: String = "",
    val numberingApiUrl: String = "",
    val accessToken: AccessTokenVO = AccessTokenVO()
)

/**
 * An empty url means that the document API takes no token; userId and password are stored
 * encrypted.
 */
data class AccessTokenVO(
    val url: String = "",
    val userId: String = "",
    val password: String = ""
)
