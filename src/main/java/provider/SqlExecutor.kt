/*
 * Runs SQL against JDBC connections using the timeout from the given config. executeQuery gets its
 * own connection from ZeniusService.dbConnection and returns rows as lists of column-name maps.
 * executeUpdate and executeBatch work on a connection the caller supplies; on an exception they
 * roll it back, close it and return false rather than rethrowing. executeBatch binds each row
 * through setPsmtParameter, which also rebuilds the SQL with that row's values spliced in and
 * stores it in sqlLog, so getSqlLog reflects the last row bound on this instance.
 */
package provider

import java.io.IOException
import java.io.Reader
import java.math.BigDecimal
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Timestamp
import java.sql.Types
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer

import constants.Constants

import manager.service.ZeniusService

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import vo.config.ConfigVO
import vo.config.ConnectionVO

class SqlExecutor(private val config: ConfigVO) {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * Replaced, not appended, every time setPsmtParameter runs, including when binding fails, so
     * it only ever holds one row's text.
     */
    private var sqlLog: StringBuffer = StringBuffer()

    /**
     * Connection을 받아서 getted값을 return 받아오는 메서드
     *
     * @param connectionVO
     * @param query
     * @return List<Map<String, Any>>
     */
    fun executeQuery(connectionVO: ConnectionVO, query: String): List<Map<String, Any?>> {
        var conn: Connection? = null
        var psmt: PreparedStatement
        var rs: ResultSet? = null
        val list = arrayListOf<Map<String, Any?>>()

        try {
            conn = ZeniusService.dbConnection.getConnection(connectionVO)

            if (conn != null) {
                psmt = conn.prepareStatement(query)
                // Seconds from the config; when that option is null the constant default applies.
                // executeUpdate sets no timeout.
                psmt.queryTimeout = config.options.timeoutSec ?: Constants.DEFAULT_TIMEOUT_SEC

                rs = psmt.executeQuery()
                // Every row is copied into maps before the connection is closed below, since the
                // ResultSet cannot be read once its connection is gone.
                list.addAll(resultSetToListMap(rs))

                // The connection is closed on success here and in the catch block on failure. A
                // failure, or no connection, is thrown, so it is never taken for a query without rows.
                conn.close()
            } else {
                throw SQLException("[${connectionVO.id}] ${Constants.ERROR.FAILED_GET_CONNECTION.msg}")
            }
        } catch (e: Exception) {
            // conn is still null when getConnection itself threw. The original exception is
            // rethrown after logging, so callers see the real cause.
            conn?.close()
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
            throw e
        }

        return list
    }

    /**
     * Update 쿼리를 받아서 execute 하는 메서드
     *
     * @param conn
     * @param sql
     * @return Boolean
     */
    fun executeUpdate(conn: Connection, sql: String): Boolean {
        var psmt: PreparedStatement? = null
        var cnt: Int
        var isSuccess = false

        try {
            psmt = conn.prepareStatement(sql)
            cnt = psmt.executeUpdate()
            psmt.close()

            // Only a positive update count counts as success, so a statement that matches no rows
            // returns false, the same as an error.
            if (cnt > 0) {
                isSuccess = true
            }
        } catch (e: Exception) {
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            // The caller's connection is rolled back and closed here, so it must not be reused
            // after a false result from a failed statement.
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }

        return isSuccess
    }

    /**
     * execute 배치(group) 쿼리
     *
     * @param conn
     * @param sql
     * @param list
     * @return Boolean
     */
    fun executeBatch(conn: Connection, sql: String, list: List<List<Any?>>): Boolean {
        var isSuccess = false

        try {
            val psmt : PreparedStatement = conn.prepareStatement(sql)
            psmt.queryTimeout = config.options.timeoutSec ?: Constants.DEFAULT_TIMEOUT_SEC

            // Each inner list is one row whose values follow the placeholder order.
            // clearParameters after addBatch keeps one row's values from being carried into the
            // next.
            for (result in list) {
                setPsmtParameter(result, sql, psmt)
                psmt.addBatch()
                psmt.clearParameters()
            }

            // The per-row update counts are ignored; true means only that the batch ran without an
            // exception.
            psmt.executeBatch()
            psmt.clearBatch()
            psmt.close()

            if (logger.isDebugEnabled) {
                // Logs the SQL with its placeholders; the text with values is available from
                // getSqlLog.
                logger.debug(sql)
            }

            isSuccess = true
        } catch (e: Exception) {
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }

        return isSuccess
    }

    /**
     * Query 값을 LinkedHashMap 형태로 Convert 하는 메서드
     *
     * @param rs
     * @return List<Map<String, Any?>>
     */
    private fun resultSetToListMap(rs: ResultSet): List<Map<String, Any?>> {
        // select로 결과 가져오기(ResultSet)
        val list = arrayListOf<Map<String, Any?>>()

        while (rs.next()) {
            val vo = mutableMapOf<String, Any?>()
            // Metadata is read again for every row, and each row gets its own insertion-ordered
            // map.
            val rsmd = rs.metaData
            val numberOfColumns: Int = rsmd.columnCount

            for (i in 1..numberOfColumns) {
                var value: Any? = null

                when(rsmd.getColumnType(i)) {
                    // getLong returns 0 for SQL NULL, so the null check goes through
                    // getBigDecimal. A NULL here becomes an empty string, while a NULL NUMERIC
                    // becomes null.
                    Types.BIGINT, Types.INTEGER -> value = if (rs.getBigDecimal(i) == null) "" else rs.getLong(i)
                    Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR  -> value = rs.getString(i)
                    Types.NUMERIC, Types.DECIMAL -> {
                        val bigd: BigDecimal? = rs.getBigDecimal(i)

                        // A positive scale gives a Double, e.g. 12.50 (scale 2) becomes 12.5.
                        // Otherwise 42 becomes Int 42, but 3000000000, and also exactly
                        // 2147483647, stay Long because the bounds check is inclusive.
                        value = if (bigd == null) {
                            null
                        } else if (bigd.scale() > 0) { // float, real or double
                            bigd.toDouble()
                        } else { // integer
                            val intExpected = bigd.toLong()

                            if (intExpected >= Int.MAX_VALUE || intExpected <= Int.MIN_VALUE) {
                                intExpected
                            } else {
                                bigd.toInt()
                            }
                        }
                    }
                    Types.DATE -> value = rs.getDate(i)
                    Types.TIMESTAMP -> value = rs.getTimestamp(i)
                    // Same NULL handling as the integer case: SQL NULL becomes an empty string.
                    Types.REAL, Types.DOUBLE -> value = if (rs.getBigDecimal(i) == null) "" else rs.getDouble(i)
                    Types.CLOB -> {
                        var rd: Reader? = null
                        val sb = StringBuffer()

                        try {
                            // The CLOB is copied in 1024-char chunks. A null stream leaves the
                            // value as an empty string, and a read failure becomes an SQLException
                            // carrying only the message.
                            rd = rs.getCharacterStream(i)

                            if (rd != null) {
                                val buf = CharArray(1024)
                                var readCnt = 0

                                readCnt = rd.read(buf, 0, 1024)
                                while (readCnt != -1) {
                                    sb.append(buf, 0, readCnt)
                                    readCnt = rd.read(buf, 0, 1024)
                                }

                                rd.close()
                            }
                        } catch (e: Exception) {
                            throw SQLException("${e.message}")
                        } finally {
                            if (rd != null) {
                                try {
                                    rd.close()
                                } catch (ie: IOException) {
                                    ie.printStackTrace()
                                }
                            }
                        }

                        value = sb.toString()
                    }
                    else -> value = rs.getObject(i)
                }

                // Keys are column names lowercased with the default locale. If two columns share a
                // name, the later one overwrites the earlier.
                vo[rsmd.getColumnName(i).lowercase(Locale.getDefault())] = value
            }

            list.add(vo)
        }

        return list
    }

    /**
     * Parameter 값을 prepare에 채워넣는 메서드
     *
     * @param objArr
     * @param psmt
     */
    private fun setPsmtParameter(objArr: List<Any?>, sql: String, psmt: PreparedStatement) {
        var tok: StringTokenizer? = null
        var oneChunk: String? = null
        val buf = StringBuffer()

        try {
            val size = objArr.size

            // List index i binds to placeholder i+1, since JDBC parameters start at 1. A Timestamp
            // is bound as it is, and any other Date is turned into a Timestamp so its time part is
            // kept. null and other types go to setObject.
            for (i in 0..size - 1) {
                val obj = objArr[i]

                if (obj is String) {
                    psmt.setString(i + 1, obj)
                } else if (obj is Int) {
                    psmt.setInt(i + 1, obj)
                } else if (obj is Long) {
                    psmt.setLong(i + 1, obj)
                } else if (obj is Double) {
                    psmt.setDouble(i + 1, obj)
                } else if (obj is Float) {
                    psmt.setFloat(i + 1, obj)
                } else if (obj is Date || obj is Timestamp) {
                    psmt.setTimestamp(i + 1, if (obj is Timestamp) obj else Timestamp((obj as Date).time))
                } else {
                    psmt.setObject(i + 1, obj)
                }
            }

            var queMarkCount = 0

            // Builds a log string by splitting on '?' and appending the next value after each
            // chunk. For "UPDATE t SET a=? WHERE id=?" with ["x", 5], the tokens "UPDATE t SET
            // a=", " WHERE id=" and " " give "UPDATE t SET a='x' WHERE id=5 ". The appended space
            // yields the trailing token, after which "" is added.
            tok = StringTokenizer(sql + " ", "?")

            while (tok.hasMoreTokens()) {
                oneChunk = tok.nextToken()

                buf.append(oneChunk)

                try {
                    var value: Any? = null

                    if (objArr.size > queMarkCount) {
                        value = objArr[queMarkCount]
                        queMarkCount++

                        if (value is String || value is Date || value is Timestamp) {
                            // Strings and dates are wrapped in quotes for the log only. Quotes
                            // inside the value are not escaped.
                            value = "\'$value\'"
                        } else {
                            value = "" + value
                        }
                    } else {
                        // When there are fewer values than placeholders, a missing value shows as
                        // the text "null", because "" + null is "null".
                        value = if (tok.hasMoreTokens()) {
                            null
                        } else {
                            ""
                        }
                    }

                    buf.append("" + value)
                } catch (e: Throwable) {
                    buf.append("ERROR WHEN PRODUCING QUERY STRING FOR LOG.$e")
                }
            }

            if (buf.isEmpty()) {
                buf.append(sql)
            }
        } catch (e: Exception) {
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
            // A row whose values could not be bound must not reach the batch.
            throw e
        } finally {
            // This runs even when binding threw, so getSqlLog then shows the partial text of the
            // failing row.
            sqlLog = buf
        }
    }

    /**
     * Returns the text of only the last row bound, not of the whole batch.
     */
    fun getSqlLog(): String {
        return sqlLog.toString()
    }
}
