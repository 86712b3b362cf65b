// Stands in for the print station's REST server (another program, not part of this project).
package com.fenletor.printstation.restserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * PrintJobServer holds the print jobs of a JSON file ({"printJobs":[{"_id":..,"printer":..,..}]}) and
 * answers the app's two calls from them on loopback:
 * GET /api/printers/{printer}/printjobs gives that printer's unfinished jobs as {"printJobs":[..]};
 * PATCH /api/printjobs/{id} with an UploadPrintRequestState body keeps its fields on the job and
 * gives the job back as {"printJob":..}.
 * Run (README): PrintJobServer jobs.json [port], port 8080 by default.
 */
class PrintJobServer(file: File, port: Int = 0) {
    private val jobs = JsonParser.parseString(file.readText()).asJsonObject["printJobs"].asJsonArray.map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/", ::answer)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) = exchange.use { ex ->
        val path = ex.requestURI.path.split('/') // "", "api", "printers", name, "printjobs"
        val reply: JsonObject? = synchronized(jobs) {
            if (ex.requestMethod == "GET" && path.size == 5 && path[2] == "printers" && path[4] == "printjobs")
                JsonObject().apply {
                    add("printJobs", JsonArray().also { a -> jobs.filter { it["printer"]?.asString == path[3] && unfinished(it) }.forEach(a::add) })
                }
            else if (ex.requestMethod == "PATCH" && path.size == 4 && path[2] == "printjobs")
                jobs.find { it["_id"]?.asString == path[3] }?.let { job ->
                    JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject.entrySet().forEach { (k, v) -> job.add(k, v) }
                    JsonObject().apply { add("printJob", job) }
                }
            else null
        }
        val body = reply?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (reply == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        /** Completed (2) and cancelled or failed (negative) are final; no state yet, spooling (0) or printing (1) is not. */
        fun unfinished(job: JsonObject) = job["state"]?.asInt?.let { it in 0..1 } ?: true

        @JvmStatic
        fun main(args: Array<String>) {
            val server = PrintJobServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
            println("Print job server on http://127.0.0.1:${server.port}/")
        }
    }
}
