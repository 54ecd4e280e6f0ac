@file:JvmName("IndexPlansKt")

package com.altatix.datasource.index

import java.sql.Connection

fun Connection.planLines(sql: String, column: Int = 1): List<String> =
    createStatement().use { st ->
        st.queryTimeout = 10
        st.executeQuery(sql).use { rs ->
            buildList { while (rs.next()) add(rs.getString(column)) }
        }
    }
