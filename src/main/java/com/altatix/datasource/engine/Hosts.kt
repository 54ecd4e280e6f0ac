package com.altatix.datasource.engine

/** Host reasoning shared by the TCP engines. */
object Hosts {
    private val LOOPBACK_NAMES = setOf(
        "localhost",
        "localhost.localdomain",
        "ip6-localhost",
        "::1",
        "0:0:0:0:0:0:0:1",
    )

    /**
     * Whether the host names this machine: a known loopback name, a name under
     * `.localhost`, or an address in 127.x.x.x. Brackets around an IPv6
     * literal are ignored.
     */
    fun isLoopback(host: String): Boolean {
        // Lowercasing and stripping brackets lets "[::1]" and "LOCALHOST" match the names above.
        val bare = host.trim()
            .lowercase()
            .removePrefix("[")
            .removeSuffix("]")
        // matches() needs the whole string, so a name like 127.0.0.1.example is not loopback.
        return bare in LOOPBACK_NAMES ||
            bare.endsWith(".localhost") ||
            bare.matches(Regex("""127(\.\d{1,3}){3}"""))
    }

    /** Brackets an IPv6 literal so it survives inside a connection string URL. */
    fun inUrl(host: String): String {
        val trimmed = host.trim()
        // Any colon marks an IPv6 literal, so ::1 becomes [::1]. A host already in brackets is
        // left alone.
        return if (trimmed.contains(':') && !trimmed.startsWith("[")) "[$trimmed]" else trimmed
    }
}
