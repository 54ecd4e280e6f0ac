package com.altatix.datasource.engine

import com.altatix.datasource.index.IndexPlans
import com.altatix.datasource.index.MariaDbPlans
import java.sql.Connection

/** MariaDB, which speaks the MySQL protocol and differs in its index plans. */
class MariaDbAdapter : MysqlAdapter() {
    /**
     * Everything but id, title and versions comes from MySQL's info, including port 3306 and the
     * form fields.
     */
    override val info = super.info.copy(
        id = DatabaseEngine.MARIADB,
        title = "MariaDB",
        serverVersions = "10.6 and later",
    )

    // Index plans for MariaDB rather than MySQL's.
    override fun indexPlans(connection: Connection): IndexPlans = MariaDbPlans
}
