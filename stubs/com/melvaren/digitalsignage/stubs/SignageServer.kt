// Stand-in for the signage server that MainActivity talks to: a small HTTPS server on localhost,
// written from the app's calls, with the panel's part as commands (see command()).
package com.melvaren.digitalsignage.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class SignageServer(private val port: Int = 0) {

    class Device(val id: Int, val identifier: String, val secret: String, val name: String) {
        var state = "PENDIENTE"
        var qrConfirmed = false
        var menu: JSONObject? = null
        var mode = "normal"
        var notice = ""
    }

    private class QrRequest(val identifier: String, val expiresAt: Long)

    private val devices = LinkedHashMap<String, Device>()
    private val qrRequests = HashMap<String, QrRequest>()
    private val codes = HashMap<String, Long>()
    private val videos = HashMap<Long, File>()
    /** The link in the last QR image served: what a phone reads off the TV. */
    var qrLink = ""
        private set
    lateinit var http: HttpsServer
        private set
    val url: String get() = "https://localhost:${http.address.port}"

    fun start(): SignageServer {
        http = HttpsServer.create(InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), if (::http.isInitialized) http.address.port else port), 0)
        http.httpsConfigurator = HttpsConfigurator(sslContext())
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            if (exchange.requestMethod == "GET") {
                when {
                    path.startsWith("/api/dispositivos/qr/imagen/") -> qrImage(exchange, path.substringAfterLast("/"))
                    path.startsWith("/vincular/") -> confirm(exchange, path.substringAfterLast("/"))
                    else -> json(exchange, 404, JSONObject().put("error", "No encontrado"))
                }
                return
            }
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
            when (path) {
                "/api/dispositivos/qr/iniciar" -> qrStart(exchange, body)
                "/api/dispositivos/registrar" -> register(exchange, body)
                "/api/dispositivos/consultar" -> device(exchange, body)?.let {
                    json(exchange, 200, JSONObject().put("estado", it.state).put("qr_confirmado", it.qrConfirmed))
                }
                "/api/dispositivos/menu" -> authorised(exchange, body)?.let { json(exchange, 200, assignment(it)) }
                "/api/dispositivos/video" -> authorised(exchange, body)?.let { video(exchange, it, body.optLong("video_id")) }
                else -> json(exchange, 404, JSONObject().put("error", "No encontrado"))
            }
        } catch (error: Exception) {
            json(exchange, 400, JSONObject().put("error", "Peticion invalida: ${error.message}"))
        } finally {
            exchange.close()
        }
    }

    private fun json(exchange: HttpExchange, code: Int, data: JSONObject) =
        send(exchange, code, "application/json", data.toString().toByteArray(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun newDevice(body: JSONObject): Device {
        val identifier = body.getString("identificador")
        val secret = body.getString("secreto")
        require(identifier.isNotBlank() && secret.length >= 32) { "credenciales no validas" }
        return Device(devices.size + 1, identifier, secret, body.optString("nombre")).also { devices[identifier] = it }
    }

    private fun qrStart(exchange: HttpExchange, body: JSONObject) {
        val device = devices[body.optString("identificador")]?.takeIf { it.secret == body.optString("secreto") } ?: newDevice(body)
        val token = UUID.randomUUID().toString().replace("-", "")
        qrRequests[token] = QrRequest(device.identifier, System.currentTimeMillis() + TEN_MINUTES)
        json(exchange, 201, JSONObject().put("token", token))
    }

    private fun liveRequest(token: String) = qrRequests[token]?.takeIf { System.currentTimeMillis() < it.expiresAt }

    private fun qrImage(exchange: HttpExchange, token: String) {
        if (liveRequest(token) == null) return json(exchange, 404, JSONObject().put("error", "QR caducado o desconocido"))
        qrLink = "$url/vincular/$token"
        println("[servidor] enlace del QR: $qrLink")
        val out = ByteArrayOutputStream()
        MatrixToImageWriter.writeToStream(QRCodeWriter().encode(qrLink, BarcodeFormat.QR_CODE, 300, 300), "PNG", out)
        send(exchange, 200, "image/png", out.toByteArray())
    }

    private fun confirm(exchange: HttpExchange, token: String) {
        val device = liveRequest(token)?.let { devices[it.identifier] }
            ?: return send(exchange, 404, "text/plain; charset=utf-8", "Enlace caducado".toByteArray())
        device.qrConfirmed = true
        send(exchange, 200, "text/plain; charset=utf-8", "Solicitud de ${device.name} (#${device.id}) enviada al administrador".toByteArray())
    }

    private fun register(exchange: HttpExchange, body: JSONObject) {
        val issuedAt = codes.remove(body.optString("codigo"))
        if (issuedAt == null || System.currentTimeMillis() - issuedAt > TEN_MINUTES) {
            return json(exchange, 400, JSONObject().put("error", "Codigo de enlace no valido o caducado"))
        }
        json(exchange, 201, JSONObject().put("id", newDevice(body).id))
    }

    private fun device(exchange: HttpExchange, body: JSONObject): Device? {
        val device = devices[body.optString("identificador")]
        if (device != null && device.secret == body.optString("secreto")) return device
        json(exchange, 401, JSONObject().put("error", "Dispositivo desconocido"))
        return null
    }

    private fun authorised(exchange: HttpExchange, body: JSONObject): Device? {
        val device = device(exchange, body) ?: return null
        if (device.state == "AUTORIZADO") return device
        json(exchange, 403, JSONObject().put("error", "Dispositivo no autorizado"))
        return null
    }

    private fun assignment(device: Device): JSONObject = when (device.mode) {
        "suspendido" -> JSONObject().put("suspendido", true).put("mensaje", device.notice)
        "fuera_horario" -> JSONObject().put("fuera_horario", true).put("mensaje", device.notice)
        else -> device.menu?.let { JSONObject().put("menu", it) } ?: JSONObject()
    }

    private fun video(exchange: HttpExchange, device: Device, videoId: Long) {
        val items = device.menu?.optJSONObject("contenido")?.optJSONArray("items")
        val named = (0 until (items?.length() ?: 0)).any { items!!.optJSONObject(it)?.optString("src") == "/api/biblioteca/video/$videoId" }
        val file = videos[videoId]
        if (!named) return json(exchange, 403, JSONObject().put("error", "Video no asignado"))
        if (file == null || !file.isFile) return json(exchange, 404, JSONObject().put("error", "Video no encontrado"))
        send(exchange, 200, if (file.extension.lowercase() == "mp4") "video/mp4" else "application/octet-stream", file.readBytes())
    }

    /** The panel: one command line in, one answer out. */
    @Synchronized
    fun command(line: String): String {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        val device = words.getOrNull(1)?.toIntOrNull()?.let { id -> devices.values.firstOrNull { it.id == id } }
        val rest = words.getOrNull(2).orEmpty()
        return when (words[0]) {
            "codigo" -> (100000..999999).random().toString().also { codes[it] = System.currentTimeMillis() }
            "dispositivos" -> devices.values.joinToString("\n") { "#${it.id} ${it.name} ${it.state} qr_confirmado=${it.qrConfirmed} ${it.mode}" }.ifEmpty { "ninguno" }
            "video" -> File(line.trim().substringAfter(" ")).let { file ->
                require(file.isFile) { "no existe $file" }
                val id = (videos.keys.maxOrNull() ?: 0L) + 1
                videos[id] = file
                "video $id: /api/biblioteca/video/$id"
            }
            else -> {
                requireNotNull(device) { "dispositivo desconocido: ${words.getOrNull(1)}" }
                when (words[0]) {
                    "autorizar" -> device.state = "AUTORIZADO"
                    "rechazar" -> device.state = "RECHAZADO"
                    "menu" -> { device.menu = JSONObject(File(rest).readText()); device.mode = "normal" }
                    "suspender" -> { device.mode = "suspendido"; device.notice = rest }
                    "fuera_horario" -> { device.mode = "fuera_horario"; device.notice = rest }
                    "normal" -> device.mode = "normal"
                    else -> throw IllegalArgumentException("orden desconocida: ${words[0]}")
                }
                "#${device.id} ${device.state} ${device.mode}"
            }
        }
    }

    companion object {
        const val TEN_MINUTES = 600000L
        const val PASSWORD = "changeit"

        /** The stand-in's self-signed certificate for localhost: its key for the server, its certificate for the devices. */
        fun keyStore(): KeyStore = KeyStore.getInstance("PKCS12").apply {
            File("stubs/localhost.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }

        fun sslContext(): SSLContext = SSLContext.getInstance("TLS").apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(), PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore()) }
            init(keys.keyManagers, trust.trustManagers, null)
        }
    }
}
