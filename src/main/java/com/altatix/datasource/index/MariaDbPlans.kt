package com.altatix.datasource.index

// MariaDB: ANALYZE FORMAT=JSON runs the query, so only table nodes that looped count as reads.
object MariaDbPlans : MysqlJsonPlans(command = "ANALYZE FORMAT=JSON", executes = true)
