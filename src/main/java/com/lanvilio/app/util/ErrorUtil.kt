/*
 * Runs a block, printing and then swallowing any Exception it throws. The SQL variants close the
 * given Connection or ResultSet in finally, whether the block succeeded or threw.
 */
package com.lanvilio.app.util

import java.sql.Connection
import java.sql.ResultSet

fun errorIgnore(func: () -> Unit) {
    try {
        func()
    } catch (exce: Exception) {
        exce.printStackTrace()
    }
}

inline fun errorIgnoreWithSql(connection: Connection, func: (Connection) -> Unit) {
    try {
        func(connection)
    } catch (exce: Exception) {
        exce.printStackTrace()
    } finally {
        connection.close()
    }
}

inline fun errorIgnoreWithResultSet(resultSet: ResultSet, func: (ResultSet) -> Unit) {
    try {
        func(resultSet)
    } catch (exce: Exception) {
        exce.printStackTrace()
    } finally {
        resultSet.close()
    }
}
