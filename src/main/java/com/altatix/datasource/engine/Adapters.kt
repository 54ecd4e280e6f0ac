/*
 * Finds the adapter whose info id equals a given engine.
 */
package com.altatix.datasource.engine

class Adapters(val all: List<EngineAdapter> = listOf(
    PostgresAdapter(), MysqlAdapter(), SqliteAdapter(),
    MariaDbAdapter(), SqlServerAdapter(), CockroachAdapter(), RedisAdapter(),
)) {
    /**
     * Throws NoSuchElementException when no adapter in all has that engine id.
     */
    fun of(engine: DatabaseEngine): EngineAdapter = all.first { it.info.id == engine }
    fun sql(engine: DatabaseEngine): SqlAdapter = of(engine).sql()
}
