package com.altatix.datasource.index

// MySQL estimated: plain EXPLAIN FORMAT=JSON plans the query without running it.
internal object EstimatedMysqlPlans : MysqlJsonPlans(command = "EXPLAIN FORMAT=JSON", executes = false)
