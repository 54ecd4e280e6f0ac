// The library's start: the app's calls, in one short run on a SQLite file it makes.

import com.altatix.ai.AiModels
import com.altatix.chatagent.ToolContext
import com.altatix.datasource.agent.SqlAgent
import com.altatix.datasource.agent.SqlQuestion
import com.altatix.datasource.chat.DatabaseAgent
import com.altatix.datasource.connection.ConnectionManager
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryRequest
import com.altatix.notification.Notifier
import com.altatix.stubs.ReplayChatModel
import com.altatix.stubs.ReplayChatModel.Turn
import java.nio.file.Files
import java.sql.DriverManager
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper

/**
 * `runBlocking` lets `main` wait on the suspending calls below, such as the tool's `call`.
 */
fun main() = runBlocking {
    // The one temporary folder holds both the SQLite file and the `data` folder handed to the
    // connection manager.
    val folder = Files.createTempDirectory("datasource-example")
    val file = folder.resolve("shop.db")
    // Builds the database with plain JDBC before the library sees it; `use` closes the connection
    // once the rows are in.
    DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
        c.createStatement().use { s ->
            s.executeUpdate("CREATE TABLE customers (id INTEGER PRIMARY KEY, name TEXT NOT NULL)")
            // Orders point at customers, so the join further down has rows to return.
            s.executeUpdate("CREATE TABLE orders (id INTEGER PRIMARY KEY, customer_id INTEGER REFERENCES customers(id), total REAL)")
            s.executeUpdate("INSERT INTO customers VALUES (1, 'Ada'), (2, 'Linus')")
            // Customer 1 has two orders (12.5 and 30) and customer 2 has one (7.25), so the
            // grouped query below would give 42.5 and 7.25.
            s.executeUpdate("INSERT INTO orders VALUES (1, 1, 12.5), (2, 1, 30), (3, 2, 7.25)")
        }
    }

    val connections = ConnectionManager.create(folder.resolve("data"), { folder }, Notifier.NONE)
    // The saved profile's id is what every later call uses to reach this database.
    val shop = connections.create(ConnectionRequest(name = "Shop", engine = "sqlite", database = file.toString()))
    println("saved: $shop")
    println("objects: ${connections.objects(shop.id)}")
    println("table: ${connections.table(shop.id, "main", "orders")}")

    // `use` closes the query manager once its single query has run.
    QueryManager(connections).use { queries ->
        val page = queries.run(QueryRequest(connection = shop.id, sql = "SELECT name, total FROM customers JOIN orders ON orders.customer_id = customers.id"))
        // Prints the column names, then the rows of the join: one row per order, so three rows
        // here.
        println("read: ${page.columns.map { it.name }} ${page.rows}")
    }

    // The model is given two turns in order: first a list_tables call with no arguments, then a
    // propose_sql call with a grouped query, an explanation and the table it reads.
    val model = ReplayChatModel(
        listOf(
            Turn.call("list_tables", "{}"),
            Turn.call(
                "propose_sql",
                """{"sql": "SELECT customer_id, sum(total) FROM orders GROUP BY customer_id LIMIT 100",
                   "explanation": "Each customer's total.", "tables": ["main.orders"]}""",
            ),
        ),
    )
    // Asks the agent to write SQL for the question against the shop connection, then prints what
    // it returns.
    println("written: ${SqlAgent(connections, AiModels(model)).write(shop.id, SqlQuestion("What did each customer spend?"))}")

    // The lookup by name gives null when no tool has that name, and `!!` would then throw.
    val sources = DatabaseAgent(connections).tools["database_sources"]!!
    // Calls the tool with an empty JSON object as its arguments and a context for chat "example"
    // at turn 0, then prints the text meant for the model.
    println(sources.call(JsonMapper.builder().build().createObjectNode(), ToolContext("example")).text)
}
