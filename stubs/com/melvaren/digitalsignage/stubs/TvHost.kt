// Stand-in for the parts of the TV that Robolectric lacks: the player page's answers to
// evaluateJavascript (PlayerPageShadow) and the media player's "prepared" (Tv.settle), plus Tv,
// which drives MainActivity as a person at the TV would and tells what the screen shows.
package com.melvaren.digitalsignage.stubs

import android.app.AlertDialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import com.melvaren.digitalsignage.MainActivity
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView

/** The player page as the app talks to it: chunks put together and parsed, each call noted in [calls]. */
@Implements(WebView::class)
class PlayerPageShadow : ShadowWebView() {
    val calls = mutableListOf<String>()
    private val chunks = StringBuilder()

    @Implementation
    public override fun loadUrl(url: String) {
        // Page-load client callbacks fire at once inside loadUrl, before the URL is recorded; a
        // real WebView fetches the page and calls them later.
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    /** A real WebView hands out its UI thread's handler; Robolectric's provider gives none. */
    @Implementation
    fun getHandler(): Handler = Handler(Looper.getMainLooper())

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // A real WebView runs the script in the page. Here nothing runs: the call is parsed by
        // function name, and the callback gets "null" for every function but grChunkFinish, which
        // answers whether the assembled chunks parse into a menu.
        super.evaluateJavascript(script, callback)
        val name = script.removePrefix("window.").substringBefore("(")
        val argument = script.substringAfter("(").removeSuffix(")")
        var result = "null"
        when (name) {
            "grChunkBegin" -> chunks.setLength(0)
            "grChunkAppend" -> chunks.append(JSONArray("[$argument]").getString(0))
            "grChunkFinish" -> result = try {
                calls += "grChunkFinish: " + describe(JSONObject(chunks.toString()).getJSONObject("menu"))
                "true"
            } catch (error: Exception) {
                calls += "grChunkFinish: no se pudo leer"
                "false"
            }
            "grAndroidMessage" -> calls += "grAndroidMessage: " + JSONArray("[$argument]").getString(0)
            else -> calls += "$name: $argument"
        }
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(result) }
    }

    private fun describe(menu: JSONObject): String {
        val items = menu.optJSONObject("contenido")?.optJSONArray("items") ?: JSONArray()
        return "menu \"${menu.optString("nombre")}\": " + (0 until items.length()).map { items.getJSONObject(it) }
            .filter { it.optString("type") != "video" }
            .joinToString(", ") { if (it.optString("type") == "image") "imagen ${it.optString("src")}" else "${it.optString("text")} ${it.opt("precio") ?: ""}".trim() }
    }
}

/** MainActivity on a TV whose device trusts the stand-in's certificate and whose `server` setting points at [server]. */
class Tv(server: String) {
    var controller: ActivityController<MainActivity>? = null
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE)
    val activity get() = controller!!.get()

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(SignageServer.sslContext().socketFactory)
        prefs.edit().putString("server", server).apply()
    }

    fun open() = apply { controller = Robolectric.buildActivity(MainActivity::class.java).setup(); settle() }

    fun close() = apply { controller?.pause()?.stop()?.destroy(); controller = null; settle() }

    fun wait(seconds: Long) = apply { ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS); settle() }

    fun pressMenu() = apply { activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)); settle() }

    fun tapStatus() = apply { view<TextView>("status").performClick(); settle() }

    /** Fills the open link dialog and presses its button. */
    fun link(server: String, code: String) = apply {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val inputs = edits(dialog.window!!.decorView)
        inputs[0].setText(server)
        inputs[1].setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> view(name: String): T = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    val page: PlayerPageShadow get() = Shadow.extract(view<WebView>("player"))

    /** Runs the main loop until the app's network threads are done, and lets a set video report it is prepared. */
    fun settle() {
        var quiet = 0
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val working = Thread.getAllStackTraces().any { (thread, stack) ->
                thread !== Thread.currentThread() && stack.any { it.className.startsWith(MainActivity::class.java.name) }
            }
            val video = controller?.let { view<VideoView>("videoPlayer") }
            val shadow = video?.let { shadowOf(it) }
            val listener = shadow?.onPreparedListener
            if (listener != null && listener !== preparedListener && video.visibility == View.VISIBLE && shadow.videoPath != null) {
                preparedListener = listener
                // A real VideoView passes its own MediaPlayer to this listener once the file is
                // prepared. Here a new MediaPlayer is passed, once per listener, as soon as a path
                // is set and the view is visible.
                listener.onPrepared(MediaPlayer().also { prepared = it })
            }
            // A thread just started shows no frames yet: wait for a few quiet turns.
            quiet = if (!working && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
            if (quiet == 5) return
            Thread.sleep(10)
        }
    }

    var prepared: MediaPlayer? = null
    private var preparedListener: MediaPlayer.OnPreparedListener? = null

    /** What the screen shows. */
    fun screen(): String {
        val controller = controller ?: return "(app cerrada)"
        val lines = mutableListOf<String>()
        val status = view<TextView>("status")
        val panel = view<LinearLayout>("qrPanel")
        val player = view<WebView>("player")
        val video = view<VideoView>("videoPlayer")
        if (status.visibility == View.VISIBLE) lines += "Estado: ${status.text}"
        if (panel.visibility == View.VISIBLE) {
            lines += "Panel QR: ${view<TextView>("qrStatus").text} | imagen QR: " + if (view<ImageView>("qrImage").drawable != null) "puesta" else "ninguna"
        }
        if (player.visibility == View.VISIBLE) lines += "Pagina del reproductor: " + page.calls.lastOrNull().orEmpty()
        if (video.visibility == View.VISIBLE) {
            lines += "Video: ${shadowOf(video).videoPath} " + (if (shadowOf(video).currentVideoState == 1) "reproduciendo" else "parado") +
                (prepared?.let { " en bucle=${it.isLooping} volumen=${Shadow.extract<ShadowMediaPlayer>(it).leftVolume}" } ?: "")
        }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) lines += "Dialogo abierto: ${shadowOf(dialog as AlertDialog).title}"
        return lines.joinToString("\n")
    }
}
