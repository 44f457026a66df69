// Stands in for the Wordnik API (api.wordnik.com): a local server on the JDK's HttpServer that
// answers GET /v4/word.json/{word}/definitions with the word's entries from definitions.json
// beside this file, and 404 for a word it doesn't hold.
package wordnik

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class DefinitionServer private constructor(private val server: HttpServer, private val words: JsonObject) {
    val port: Int
        get() = server.address.port

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        // Query parameters, api_key and limit among them, are ignored here; Wordnik itself rejects
        // requests without an api_key.
        val word = path.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
        val entries = if (exchange.requestMethod == "GET" && word != null) words[word] else null
        val body = (entries?.toString() ?: "{\"message\":\"word not found\"}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (entries != null) 200 else 404, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private val path = Regex("/v4/word\\.json/([^/]+)/definitions")

        // From the classpath when stubs/ is a resource folder, else from the project folder.
        private fun loadWords(): JsonObject {
            val text = DefinitionServer::class.java.getResource("definitions.json")?.readText()
                ?: File("stubs/wordnik/definitions.json").readText()
            return Json.parseToJsonElement(text).jsonObject
        }

        /** Starts the server on 127.0.0.1:[port]; 0 takes a free port. */
        fun start(port: Int): DefinitionServer {
            val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = DefinitionServer(httpServer, loadWords())
            httpServer.createContext("/") { server.answer(it) }
            httpServer.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(System.getProperty("wordnik.port", "8089").toInt())
            println("Definitions server on http://127.0.0.1:${server.port}/v4/word.json/{word}/definitions")
        }
    }
}
