/*
 * Each engine adapter exposes its info and builds a profile and a default name from a connection
 * request.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest

interface EngineAdapter {
    val info: EngineInfo

    fun profile(id: String, name: String, request: ConnectionRequest, createdAt: Long, now: Long): ConnectionProfile

    fun defaultName(request: ConnectionRequest): String
}
