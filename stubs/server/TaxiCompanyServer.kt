// Stand-in for the taxi company's server, which can't be had here: a small HTTP server on loopback
// (JDK com.sun.net.httpserver) at the port of the app's server_url setting. It keeps the company settings,
// clients, codes and sessions in memory, seeded from server-data.json beside it, and computes every answer.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object TaxiCompanyServer {

    private class Refusal(val code: Int, val status: Int = 400) : Exception()

    private var server: HttpServer? = null
    private val random = SecureRandom()

    lateinit var company: JSONObject
    val clients = mutableMapOf<String, JSONObject>()
    val codes = mutableMapOf<String, String>()
    private val lastRequests = mutableMapOf<String, Long>()
    private val sessions = mutableMapOf<String, String>()
    private val blackList = mutableSetOf<String>()
    private val mobileAppBarred = mutableSetOf<String>()

    /** Starts once on the port of [baseUrl]; every call lays the state anew from the data file. */
    @Synchronized
    fun start(baseUrl: String) {
        val data = JSONObject(File("stubs/server/server-data.json").readText())
        company = data.getJSONObject("company")
        val seeded = data.getJSONArray("clients")
        clients.clear()
        (0 until seeded.length()).map(seeded::getJSONObject).associateByTo(clients) { it.getString("phone") }
        listOf(codes, lastRequests, sessions).forEach { it.clear() }
        fun strings(array: JSONArray) = (0 until array.length()).map(array::getString)
        blackList.apply { clear(); addAll(strings(data.getJSONArray("blackList"))) }
        mobileAppBarred.apply { clear(); addAll(strings(data.getJSONArray("mobileAppBarred"))) }
        if (server == null) {
            val address = InetSocketAddress(InetAddress.getLoopbackAddress(), URI(baseUrl).port)
            server = HttpServer.create(address, 0).apply {
                createContext("/", ::handle)
                start()
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val params = JSONObject(exchange.requestBody.bufferedReader().readText().ifEmpty { "{}" })
        val token = exchange.requestHeaders.getFirst("Authorization")
        val (status, answer) = try {
            synchronized(this) { 200 to answer(exchange.requestURI.path, params, token) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.code)
        }
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun answer(path: String, params: JSONObject, token: String?): JSONObject {
        val auth = company.getJSONObject("auth")
        val phone = params.optString("phone")
        return when (path) {
            "/settings" -> company
            "/code" -> {
                checkClient(phone, auth)
                val now = System.currentTimeMillis()
                if (now - (lastRequests[phone] ?: 0L) < auth.optLong("codeRequestInterval") * 1000) throw Refusal(100)
                val code = "%04d".format(random.nextInt(10000))
                codes[phone] = code
                lastRequests[phone] = now
                println("SMS to +$phone: your code is $code")
                JSONObject().put("sent", true)
            }
            "/confirm" -> {
                if (codes[phone] != params.optString("code")) throw Refusal(102)
                codes.remove(phone)
                startSession(phone, params)
            }
            "/register" -> {
                val sessionPhone = sessions[token]
                if (sessionPhone != null) return startSession(sessionPhone, params)
                if (auth.optBoolean("codeConfirmation")) throw Refusal(401, 401)
                checkClient(phone, auth)
                startSession(phone, params)
            }
            "/client" -> JSONObject().put("client", client(token))
            "/client/update" -> JSONObject().put("client", update(client(token), params))
            else -> throw Refusal(404, 404)
        }
    }

    private fun checkClient(phone: String, auth: JSONObject) {
        when {
            phone in blackList -> throw Refusal(101)
            phone in mobileAppBarred -> throw Refusal(104)
            auth.optBoolean("registeredOnly") && phone !in clients -> throw Refusal(103)
        }
    }

    private fun startSession(phone: String, params: JSONObject): JSONObject {
        val client = clients.getOrPut(phone) { JSONObject().put("phone", phone).put("balance", -1) }
        val token = UUID.randomUUID().toString()
        sessions[token] = phone
        return JSONObject().put("token", token).put("client", update(client, params))
    }

    private fun client(token: String?): JSONObject = sessions[token]?.let { clients[it] } ?: throw Refusal(401, 401)

    private fun update(client: JSONObject, params: JSONObject): JSONObject {
        listOf("name", "mail", "birthday").forEach { key ->
            params.optString(key).takeIf { it.isNotEmpty() }?.let { client.put(key, it) }
        }
        return client
    }
}
