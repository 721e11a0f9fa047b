/*
 * Opens JDBC connections for the entries of configuration.yml. getConnection decrypts the stored
 * password on each call and turns any failure into a logged null, so every caller must check for
 * null before use.
 */
package provider

import constants.Constants
import java.sql.Connection
import java.sql.DriverManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vo.config.ConnectionVO

/**
 * Opens a new JDBC connection for each call; the configured password is stored encrypted.
 */
class DBConnection {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    fun getConnection(connectionVO: ConnectionVO): Connection? {
        return try {
            DriverManager.getConnection(
                connectionVO.url,
                connectionVO.user,
                UtilProvider().getDecrypt(connectionVO.password)
            )
        } catch (e: Exception) {
            // Any exception ends here, whether from the URL, a refused login or the decryption
            // inside the argument list. The connection id and stack trace are logged, and null is
            // returned instead of rethrowing.
            logger.error("[${connectionVO.id}] ${Constants.ERROR.FAILED_GET_CONNECTION.msg}")
            logger.error(UtilProvider().printStackTraceToString(e))
            null
        }
    }
}
