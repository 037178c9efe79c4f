package com.melvaren.digitalsignage

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var player: WebView
    private lateinit var status: TextView
    private lateinit var videoPlayer: VideoView

    private lateinit var qrPanel: LinearLayout
    private lateinit var qrImage: ImageView
    private lateinit var qrStatus: TextView

    private val prefs by lazy { getSharedPreferences("", MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var busy = false
    @Volatile
    private var qrCreating = false
    private var qrConfirmed = false
    private var qrExpiresAt = 0L
    private var lastMenuFingerprint: String? = null
    private var menuTransferInProgress = false
    private var menuTransferId = 0
    private var menuTransferFingerprint: String? = null
    private var serverConnected = false
    private var playerReady = false
    private var authoritativeResponseReceived = false
    private var offlineBlocked = false
    @Volatile
    private var videoDownloading = false
    private var activeVideoId: Long? = null
    private var activeVideoFingerprint: String? = null
    private var videoGeneration = 0
    private var active = false
    private val defaultServer = "https://tv.signage.example"

    private val server: String
        get() = prefs.getString("server", defaultServer)!!.trimEnd(*charArrayOf())
            .let { if (it == "http://192.168.1.97:8200") defaultServer else it }
    private val identifier: String get() = prefs.getString("identificador", "")!!
    private val secret: String get() = prefs.getString("secreto", "")!!
    private val credentials: JSONObject
        get() = JSONObject().put("identificador", identifier).put("secreto", secret)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        offlineBlocked = prefs.getBoolean("offline_blocked", false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.rgb(7, 13, 27))

        player = WebView(this).also { webView ->
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = false
            webView.settings.allowContentAccess = false
            webView.settings.allowFileAccess = true
            webView.settings.allowFileAccessFromFileURLs = false
            webView.settings.allowUniversalAccessFromFileURLs = false
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    playerReady = true
                    lastMenuFingerprint = null
                    webView.handler.post {
                        if (!authoritativeResponseReceived || !serverConnected) {
                            restoreOfflineMenu()
                        }
                    }
                }
            }
            webView.visibility = View.GONE
            webView.loadUrl("file:///android_asset/tv8200_player.html")
        }
        root.addView(player, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        videoPlayer = VideoView(this).also {
            it.visibility = View.GONE
            root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }

        status = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 23f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(7, 13, 27))
            text = "NOVA INFINITY SCREENS\nTV 8200 - MP4\n\nConfigura el servidor para comenzar.\n\nPulsa MENU para configurar."
        }
        status.setOnClickListener { configure() }
        status.isFocusable = true
        root.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        qrPanel = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.rgb(6, 14, 32))
            visibility = View.GONE
            addView(AnimatedLogoView(this@MainActivity), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))

            val info = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(18, 18, 18, 18)
                setBackgroundColor(Color.rgb(13, 31, 57))
            }
            info.addView(TextView(this@MainActivity).apply {
                text = ""
                textSize = 24f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

            qrImage = ImageView(this@MainActivity).apply {
                setBackgroundColor(Color.WHITE)
                setPadding(10, 10, 10, 10)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val qrSize = (resources.displayMetrics.heightPixels * 0.47f).toInt().coerceIn(160, 420)
            info.addView(qrImage, LinearLayout.LayoutParams(qrSize, qrSize).apply {
                topMargin = 14
                bottomMargin = 14
            })

            qrStatus = TextView(this@MainActivity).apply {
                textSize = 19f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                text = "Preparando vinculación..."
            }
            info.addView(qrStatus, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

            info.addView(TextView(this@MainActivity).apply {
                text = "Escanea el QR con tu móvil. La autorización la realiza el administrador.\nPulsa MENU para vincular con código manual."
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(Color.rgb(163, 207, 231))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 })
            addView(info, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        }
        root.addView(qrPanel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        setContentView(root)
        if (!prefs.getBoolean("registered", false) || prefs.getBoolean("qr_pending", false)) {
            handler.postDelayed({ startQrLink() }, 450)
        }
    }

    override fun onStart() {
        super.onStart()
        active = true
        handler.post(poll)
    }

    override fun onStop() {
        stopVideoPlayback()
        active = false
        handler.removeCallbacks(poll)
        super.onStop()
    }

    private fun message(text: String, keepLastMenu: Boolean = false) {
        qrPanel.visibility = View.GONE
        if (keepLastMenu) {
            status.visibility = View.GONE
            player.visibility = View.VISIBLE
            if (playerReady) player.evaluateJavascript("window.grAndroidMessage(${JSONObject.quote(text)})", null)
        } else {
            player.visibility = View.GONE
            status.visibility = View.VISIBLE
            status.text = "$text\n\nPulsa MENU para configurar."
        }
    }

    private fun openVideoConnection(videoId: Long): HttpURLConnection {
        val url = URL("$server/api/dispositivos/video")
        require(url.protocol == "https")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 30000
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "video/mp4")
            }
            val body = credentials.put("video_id", videoId).toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.use { it.write(body) }
            return connection
        } catch (error: Exception) {
            connection.disconnect()
            throw error
        }
    }

    private fun downloadVideoFile(videoId: Long): File {
        val destination = localVideoFile(videoId)
        val temporary = File(destination.parentFile, "${destination.name}.part")
        destination.parentFile?.listFiles()?.forEach { if (it != destination) it.delete() }
        val connection = openVideoConnection(videoId)
        try {
            Log.i("InfinityVideo", "HTTP=${connection.responseCode} Length=${connection.getHeaderField("Content-Length")} Type=${connection.contentType}")
            if (connection.responseCode != 200) throw IOException("Descarga no autorizada")
            val declaredLength = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            require(declaredLength in 12L..(300L * 1024 * 1024))
            val contentType = connection.contentType?.substringBefore(";")
            require(contentType == "video/mp4")

            var written = 0L
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        require(written <= declaredLength)
                        output.write(buffer, 0, read)
                    }
                }
            }
            require(written == declaredLength)
            if (!temporary.renameTo(destination)) {
                throw IOException("No se pudo guardar el video")
            }
            return destination
        } finally {
            connection.disconnect()
            temporary.delete()
        }
    }

    private fun localVideoFile(videoId: Long): File {
        require(videoId > 0)
        val directory = File(filesDir, "infinity_videos")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("No se pudo crear el almacenamiento de videos.")
        }
        return File(directory, "video_$videoId")
    }

    private fun findAssignedVideo(data: JSONObject): JSONObject? {
        val menu = data.optJSONObject("menu") ?: return null
        val items = menu.optJSONObject("contenido")?.optJSONArray("items") ?: return null
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            if (item.optString("type") != "video") continue
            val source = item.optString("src")
            if (source.startsWith("/api/biblioteca/video/")) return item
        }
        return null
    }

    private fun prepareAssignedVideo(item: JSONObject, fingerprint: String?, authorizedData: JSONObject) {
        val videoId = item.optString("src").substringAfterLast("/").toLongOrNull() ?: return
        if (videoId <= 0 || offlineBlocked || !active) return
        val currentId = activeVideoId
        if (currentId == videoId && activeVideoFingerprint == fingerprint && videoPlayer.visibility == View.VISIBLE) return
        if (videoDownloading) {
            if (currentId != videoId || activeVideoFingerprint != fingerprint) stopVideoPlayback()
            return
        }
        stopVideoPlayback()
        val generation = videoGeneration
        activeVideoId = videoId
        activeVideoFingerprint = fingerprint
        videoDownloading = true
        message("Descargando video...")
        thread {
            try {
                val file = downloadVideoFile(videoId)
                runOnUiThread {
                    if (generation == videoGeneration && active && !offlineBlocked && !isDestroyed && !isFinishing) {
                        activeVideoId = videoId
                        activeVideoFingerprint = fingerprint
                        if (serverConnected && fingerprint != null) {
                            saveOfflineMenu(authorizedData)
                            prefs.edit().putString("offline_menu_signature", fingerprint).apply()
                        }
                        playLocalVideo(file, item)
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (generation == videoGeneration && !offlineBlocked) {
                        message("Error descargando video. Reintentando...")
                    }
                }
            } finally {
                videoDownloading = false
            }
        }
    }

    private fun playLocalVideo(file: File, item: JSONObject) {
        val generation = videoGeneration
        player.visibility = View.GONE
        status.visibility = View.GONE
        qrPanel.visibility = View.GONE
        videoPlayer.visibility = View.VISIBLE
        videoPlayer.setOnPreparedListener { mediaPlayer ->
            if (generation != videoGeneration || !active || offlineBlocked) {
                videoPlayer.stopPlayback()
                return@setOnPreparedListener
            }
            mediaPlayer.isLooping = item.optBoolean("loop", true)
            val volume = if (item.optBoolean("muted", true)) 0f else 1f
            mediaPlayer.setVolume(volume, volume)
            videoPlayer.start()
        }
        videoPlayer.setVideoPath(file.absolutePath)
    }

    private fun stopVideoPlayback() {
        videoGeneration++
        activeVideoId = null
        activeVideoFingerprint = null
        if (::videoPlayer.isInitialized) {
            videoPlayer.stopPlayback()
            videoPlayer.visibility = View.GONE
        }
    }

    private fun clearOfflineMenu() {
        stopVideoPlayback()
        cancelMenuTransfer()
        lastMenuFingerprint = null
        try {
            deleteFile(OFFLINE_MENU_FILE)
            File(filesDir, "infinity_videos").listFiles()?.forEach { it.delete() }
        } catch (error: Exception) {
            Log.e("NovaOffline", "Error eliminando menu", error)
        }
        prefs.edit().remove("offline_saved_at").remove("offline_menu_signature").apply()
    }

    private fun blockOfflineMenu() {
        offlineBlocked = true
        prefs.edit().putBoolean("offline_blocked", true).apply()
        clearOfflineMenu()
    }

    private fun unblockOfflineMenu() {
        offlineBlocked = false
        prefs.edit().putBoolean("offline_blocked", false).apply()
    }

    private fun offlineExpired(): Boolean {
        val savedAt = prefs.getLong("offline_saved_at", 0L)
        val age = System.currentTimeMillis() - savedAt
        return savedAt <= 0L || age < 0L || age >= OFFLINE_MENU_RETENTION_MS
    }

    private fun saveOfflineMenu(data: JSONObject) {
        if (offlineBlocked || data.optJSONObject("menu") == null || data.optBoolean("suspendido") || data.optBoolean("fuera_horario")) return
        try {
            openFileOutput(OFFLINE_MENU_FILE, Context.MODE_PRIVATE).bufferedWriter(Charsets.UTF_8).use {
                it.write(data.toString())
            }
            prefs.edit().putLong("offline_saved_at", System.currentTimeMillis()).apply()
        } catch (error: Exception) {
            Log.e("NovaOffline", "Error guardando menu", error)
            deleteFile(OFFLINE_MENU_FILE)
        }
    }

    private fun cancelMenuTransfer() {
        menuTransferId++
        menuTransferInProgress = false
        menuTransferFingerprint = null
    }

    // Streams the stored menu to the player in chunks, one chunk per main-loop turn.
    private fun sendStoredMenu(fingerprint: String?) {
        if (!playerReady || offlineBlocked) return
        val source = getFileStreamPath(OFFLINE_MENU_FILE)
        if (!source.isFile || source.length() == 0L) return
        if (menuTransferInProgress && menuTransferFingerprint == fingerprint) return

        cancelMenuTransfer()
        menuTransferInProgress = true
        menuTransferFingerprint = fingerprint
        val transferId = menuTransferId
        val reader = try {
            source.inputStream().reader(Charsets.UTF_8).buffered()
        } catch (error: Exception) {
            Log.e("NovaOffline", "No se pudo abrir menu", error)
            cancelMenuTransfer()
            return
        }
        val buffer = CharArray(MENU_TRANSFER_BUFFER)

        player.evaluateJavascript("window.grChunkBegin()", null)
        handler.post { sendNextChunk(transferId, reader, buffer, fingerprint) }
    }

    private fun finishStoredMenu(reader: BufferedReader, transferId: Int, fingerprint: String?, success: Boolean) {
        try {
            reader.close()
        } catch (_: Exception) {
        }
        if (transferId != menuTransferId || isFinishing || isDestroyed) return
        menuTransferInProgress = false
        menuTransferFingerprint = null
        if (success) {
            lastMenuFingerprint = fingerprint
            player.visibility = View.VISIBLE
            status.visibility = View.GONE
            qrPanel.visibility = View.GONE
        } else if (player.visibility != View.VISIBLE && videoPlayer.visibility != View.VISIBLE) {
            message("No se pudo recuperar el menu. Reintentando...")
        }
    }

    private fun sendNextChunk(transferId: Int, reader: BufferedReader, buffer: CharArray, fingerprint: String?) {
        if (transferId != menuTransferId || isFinishing || isDestroyed) {
            try {
                reader.close()
            } catch (_: Exception) {
            }
            return
        }

        val script = try {
            val count = reader.read(buffer)
            if (count < 0) {
                player.evaluateJavascript("window.grChunkFinish()") { result ->
                    finishStoredMenu(reader, transferId, fingerprint, result == "true")
                }
                return
            }
            "window.grChunkAppend(${JSONObject.quote(String(buffer, 0, count))})"
        } catch (error: Exception) {
            Log.e("NovaOffline", "Fallo transmitiendo menu", error)
            finishStoredMenu(reader, transferId, fingerprint, false)
            return
        }

        try {
            player.evaluateJavascript(script) {
                handler.post { sendNextChunk(transferId, reader, buffer, fingerprint) }
            }
        } catch (error: Exception) {
            Log.e("NovaOffline", "Fallo transmitiendo menu", error)
            finishStoredMenu(reader, transferId, fingerprint, false)
        }
    }

    private fun restoreOfflineMenu() {
        if (!prefs.getBoolean("registered", false) || !playerReady || offlineBlocked || offlineExpired()) return
        val text = try {
            openFileInput(OFFLINE_MENU_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            return
        }
        val saved = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }
        val assignedVideo = findAssignedVideo(saved)
        if (assignedVideo != null) {
            if (!active || videoDownloading || saved.optBoolean("suspendido") || saved.optBoolean("fuera_horario")) return

            val savedFingerprint = prefs.getString("offline_menu_signature", null) ?: return
            if (menuSignature(saved.optJSONObject("menu")) != savedFingerprint) return

            val videoId = assignedVideo.optString("src").substringAfterLast("/").toLongOrNull() ?: return
            if (videoId <= 0) return
            val videoFile = localVideoFile(videoId)
            if (!videoFile.isFile || videoFile.length() < 12) return
            if (activeVideoId == videoId && activeVideoFingerprint == savedFingerprint && videoPlayer.visibility == View.VISIBLE) return

            stopVideoPlayback()
            cancelMenuTransfer()
            activeVideoId = videoId
            activeVideoFingerprint = savedFingerprint
            playLocalVideo(videoFile, assignedVideo)
            return
        }
        val savedFingerprint = prefs.getString("offline_menu_signature", null)
        sendStoredMenu(savedFingerprint)
    }

    private fun enforceOfflineExpiry() {
        if (!active || serverConnected || offlineBlocked || !offlineExpired()) return
        val hadVisibleMenu = player.visibility == View.VISIBLE || videoPlayer.visibility == View.VISIBLE
        clearOfflineMenu()
        if (hadVisibleMenu) message("Menu offline vencido. Esperando conexion al servidor.")
    }

    private fun menuSignature(menu: JSONObject?): String? {
        if (menu == null) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(menu.toString().toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun display(data: JSONObject, menuFingerprint: String?) {
        if (!offlineBlocked && !data.optBoolean("suspendido") && !data.optBoolean("fuera_horario")) {
            val video = findAssignedVideo(data)
            if (video != null) {
                cancelMenuTransfer()
                authoritativeResponseReceived = true
                lastMenuFingerprint = null
                if (!videoDownloading && menuFingerprint != null && activeVideoFingerprint == menuFingerprint) {
                    if (videoPlayer.visibility == View.VISIBLE) {
                        saveOfflineMenu(data)
                        prefs.edit().putString("offline_menu_signature", menuFingerprint).apply()
                    } else {
                        prefs.edit().remove("offline_saved_at").remove("offline_menu_signature").apply()
                        deleteFile(OFFLINE_MENU_FILE)
                    }
                } else {
                    prefs.edit().remove("offline_saved_at").remove("offline_menu_signature").apply()
                    deleteFile(OFFLINE_MENU_FILE)
                }
                prepareAssignedVideo(video, menuFingerprint, data)
                return
            }
        }
        if (activeVideoId != null || videoDownloading) stopVideoPlayback()
        authoritativeResponseReceived = true
        if (!playerReady) {
            message("Preparando pantalla de menus...")
            return
        }
        var keepPlayerVisibleWhileStreaming = false
        if (menuFingerprint != null && menuFingerprint == lastMenuFingerprint) {
            prefs.edit().putLong("offline_saved_at", System.currentTimeMillis()).apply()
        } else if (data.optJSONObject("menu") != null && !data.optBoolean("suspendido") && !data.optBoolean("fuera_horario")) {
            keepPlayerVisibleWhileStreaming = menuTransferInProgress && menuTransferFingerprint == menuFingerprint
            if (!keepPlayerVisibleWhileStreaming) {
                cancelMenuTransfer()
                saveOfflineMenu(data)
                prefs.edit().putString("offline_menu_signature", menuFingerprint).apply()
                sendStoredMenu(menuFingerprint)
                keepPlayerVisibleWhileStreaming = menuTransferInProgress
            }
        } else {
            cancelMenuTransfer()
            player.evaluateJavascript("window.grAndroidResponse($data)", null)
            lastMenuFingerprint = menuFingerprint
        }
        if (!keepPlayerVisibleWhileStreaming) {
            player.visibility = View.VISIBLE
            status.visibility = View.GONE
            qrPanel.visibility = View.GONE
        }
        prefs.edit().putBoolean("qr_pending", false).apply()
    }

    private fun newCredentials() {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val secreto = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        prefs.edit().putString("identificador", "${UUID.randomUUID()}").putString("secreto", secreto).apply()
    }

    private fun request(endpoint: String, payload: JSONObject): Pair<Int, JSONObject> {
        val url = URL(server + endpoint)
        if (url.protocol != "https" && !(url.protocol == "http" && (url.host == "" || url.host == ""))) throw IllegalArgumentException("Para Internet utiliza HTTPS. HTTP solo se admite en la prueba LAN.")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 12000
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            return code to JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun checkServer() {
        if (busy || server.isBlank() || !prefs.getBoolean("registered", false)) return
        busy = true
        thread {
            try {
                if (identifier.isBlank() || secret.isBlank()) {
                    runOnUiThread { authoritativeResponseReceived = true; blockOfflineMenu(); message("Dispositivo sin registrar. Pulsa MENU para enlazar.") }
                    return@thread
                }
                val (authCode, authData) = request("/api/dispositivos/consultar", credentials)
                if (authCode != 200) {
                    runOnUiThread {
                        serverConnected = true
                        authoritativeResponseReceived = true
                        if (authCode in listOf(401, 403)) blockOfflineMenu()
                        message(if (authCode >= 500) { serverConnected = false; if (player.visibility != View.VISIBLE && videoPlayer.visibility != View.VISIBLE) restoreOfflineMenu(); if (player.visibility == View.VISIBLE) return@runOnUiThread; if (videoPlayer.visibility == View.VISIBLE) return@runOnUiThread; "Servidor temporalmente no disponible. Reintentando..." } else "Registro rechazado (HTTP $authCode). ${authData.optString("error")}")
                    }
                    return@thread
                }
                val state = authData.optString("estado")
                if (state != "AUTORIZADO") {
                    runOnUiThread {
                        serverConnected = true
                        authoritativeResponseReceived = true
                        blockOfflineMenu()
                        if (prefs.getBoolean("qr_pending", false) && state == "PENDIENTE") {
                            qrConfirmed = authData.optBoolean("qr_confirmado", false)
                            if (qrConfirmed) showQrStatus("Solicitud recibida. Esperando autorización del administrador.")
                            else if (System.currentTimeMillis() >= qrExpiresAt && !qrCreating) startQrLink()
                            else showQrStatus("Escanea el QR para solicitar vinculación.")
                        } else message("Estado de autorizacion: $state. Autoriza esta TV en el panel 8200.")
                    }
                    return@thread
                }
                runOnUiThread { prefs.edit().putBoolean("qr_pending", false).apply() }
                val (menuCode, menuData) = request("/api/dispositivos/menu", credentials)
                val fingerprint = menuSignature(menuData.optJSONObject("menu"))
                runOnUiThread {
                    serverConnected = true
                    authoritativeResponseReceived = true
                    if (menuCode == 200 && menuData.optBoolean("suspendido")) { blockOfflineMenu(); display(menuData, fingerprint) }
                    else if (menuCode == 200 && menuData.optBoolean("fuera_horario")) { clearOfflineMenu(); display(menuData, fingerprint) }
                    else if (menuCode == 200 && menuData.optJSONObject("menu") != null) { unblockOfflineMenu(); display(menuData, fingerprint) }
                    else if (menuCode == 200) { clearOfflineMenu(); display(menuData, fingerprint) }
                    else { if (menuCode == 401 || menuCode == 403) blockOfflineMenu() else if (menuCode < 500) clearOfflineMenu(); message(if (menuCode >= 500) { serverConnected = false; if (player.visibility != View.VISIBLE && videoPlayer.visibility != View.VISIBLE) restoreOfflineMenu(); if (player.visibility == View.VISIBLE) return@runOnUiThread; if (videoPlayer.visibility == View.VISIBLE) return@runOnUiThread; "Servidor temporalmente no disponible. Reintentando..." } else "Acceso al menu denegado (HTTP $menuCode). ${menuData.optString("error")}") }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    serverConnected = false
                    if (prefs.getBoolean("qr_pending", false)) { if (!qrCreating) showQrStatus("Sin conexión al servidor. Reintentando..."); return@runOnUiThread }
                    if (offlineBlocked) return@runOnUiThread
                    if (offlineExpired()) {
                        clearOfflineMenu()
                        message("Menu offline vencido. Esperando conexion al servidor.")
                    } else {
                        if (player.visibility != View.VISIBLE && videoPlayer.visibility != View.VISIBLE) {
                            restoreOfflineMenu()
                            if (player.visibility != View.VISIBLE && videoPlayer.visibility != View.VISIBLE) message("Sin conexion al servidor. Reintentando...")
                        }
                    }
                }
            } finally { busy = false }
        }
    }

    private val poll = object : Runnable {
        override fun run() {
            enforceOfflineExpiry()
            checkServer()
            if (active) handler.postDelayed(this, 10000)
        }
    }

    private fun showQrStatus(text: String) {
        player.visibility = View.GONE
        status.visibility = View.GONE
        qrPanel.visibility = View.VISIBLE
        qrStatus.text = text
    }

    private fun startQrLink() {
        if (qrCreating || (!prefs.getBoolean("qr_pending", false) && prefs.getBoolean("registered", false))) return
        if (server.isBlank()) { configure(); return }
        qrCreating = true
        authoritativeResponseReceived = true
        blockOfflineMenu()
        if (identifier.isBlank() || secret.isBlank()) newCredentials()
        showQrStatus("Generando código QR seguro...")
        thread {
            try {
                val start = JSONObject().put("identificador", identifier).put("secreto", secret).put("nombre", "Nova TV 8200")
                val (startCode, startData) = request("/api/dispositivos/qr/iniciar", start)
                if (startCode != 201) error(startData.optString("error", "HTTP $startCode"))
                val token = startData.getString("token")
                val connection = URL("$server/api/dispositivos/qr/imagen/$token").openConnection() as HttpURLConnection
                val bitmap = try {
                    connection.connectTimeout = 8000; connection.readTimeout = 12000
                    if (connection.responseCode != 200) error("Imagen QR no disponible. Comprueba qrcode[pil] en el servidor.")
                    connection.inputStream.use(BitmapFactory::decodeStream) ?: error("No se pudo leer el código QR.")
                } finally { connection.disconnect() }
                runOnUiThread {
                    qrImage.setImageBitmap(bitmap)
                    qrExpiresAt = System.currentTimeMillis() + 600000L
                    qrConfirmed = false
                    prefs.edit().putBoolean("registered", true).putBoolean("qr_pending", true).apply()
                    showQrStatus("Escanea este QR con tu teléfono para solicitar la vinculación.")
                }
            } catch (error: Exception) {
                runOnUiThread { showQrStatus("No se pudo generar QR: ${error.message}\nPulsa MENU para configurar el servidor o usar el código manual.") }
            } finally { qrCreating = false }
        }
    }

    private fun configure() {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(30, 15, 30, 0) }
        val serverInput = EditText(this).apply { setSingleLine(true); hint = "https://tv.ejemplo.com"; setText(server) }
        val codeInput = EditText(this).apply { setSingleLine(true); hint = "Codigo temporal generado en el panel 8200" }
        form.addView(TextView(this).apply { text = "Servidor HTTPS del dispositivo" })
        form.addView(serverInput)
        form.addView(TextView(this).apply { text = "Codigo de enlace (10 minutos)" })
        form.addView(codeInput)
        AlertDialog.Builder(this).setTitle("Nova TV 8200 - Enlazar").setView(form)
            .setPositiveButton("Enlazar dispositivo") { _, _ ->
                val newServer = serverInput.text.toString().trim().trimEnd(*charArrayOf())
                val code = codeInput.text.toString().trim()
                if (!newServer.startsWith("https://") && newServer != "http://192.168.1.97:8200" || code.isBlank()) {
                    message("Introduce una direccion HTTPS valida y el codigo de enlace.\nPara LAN se permite http://192.168.1.97:8200.")
                    return@setPositiveButton
                }
                prefs.edit().putString("server", newServer).apply()
                prefs.edit().putBoolean("registered", false).putBoolean("qr_pending", false).apply()
                authoritativeResponseReceived = true
                blockOfflineMenu()
                newCredentials()
                message("Registrando dispositivo...")
                thread {
                    try {
                        val payload = JSONObject().put("codigo", code).put("identificador", identifier).put("secreto", secret).put("nombre", "Nova Fire TV 8200")
                        val (http, result) = request("/api/dispositivos/registrar", payload)
                        runOnUiThread {
                            if (http == 201) { prefs.edit().putBoolean("registered", true).apply(); message("Solicitud #${result.optInt("")} registrada.\nEstado: PENDIENTE\n\nAutoriza esta TV en el panel 8200.") }
                            else message("No se registro (HTTP $http).\n${result.optString("error")}")
                        }
                    } catch (e: Exception) { runOnUiThread { message("No se pudo registrar: ${e.message}") } }
                }
            }
            .setNeutralButton("Cerrar") { _, _ -> }.show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) { configure(); return true }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() { stopVideoPlayback(); cancelMenuTransfer(); handler.removeCallbacks(poll); player.destroy(); super.onDestroy() }

    private companion object {
        const val OFFLINE_MENU_FILE = "nova_last_menu.json"
        const val OFFLINE_MENU_RETENTION_MS = 2592000000L
        const val MENU_TRANSFER_BUFFER = 65536
    }
}
