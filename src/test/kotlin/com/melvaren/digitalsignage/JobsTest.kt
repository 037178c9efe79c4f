/*
 * Drives MainActivity end to end under Robolectric. Each test works a Tv against a SignageServer
 * and checks the text Tv.screen() builds from the visible views, along with panel answers, files
 * in the app's files directory and the calls noted by the page shadow. JUnit builds a new instance
 * per test, so the fields give every test its own server on a free port, and the After method
 * closes the activity before stopping that server. linkedShowing chains code, link, authorisation
 * and menu into one authorised device on screen.
 */
package com.melvaren.digitalsignage

import android.view.View
import android.widget.VideoView
import com.melvaren.digitalsignage.stubs.PlayerPageShadow
import com.melvaren.digitalsignage.stubs.SignageServer
import com.melvaren.digitalsignage.stubs.Tv
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One short test a job of MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPageShadow::class])
class JobsTest {
    private val server = SignageServer().start()
    private val tv = Tv(server.url)

    @After
    fun stop() {
        tv.close()
        server.stop()
    }

    /**
     * Returns the path of a temp file in the JSON shape the panel's menu command loads; items are
     * pasted in raw, so each must already be a JSON object string.
     */
    private fun menu(name: String, vararg items: String) =
        File.createTempFile("menu", ".json").apply {
            deleteOnExit()
            writeText("""{"nombre": "$name", "contenido": {"items": [${items.joinToString(",")}]}}""")
        }.path

    /**
     * The page shadow prints precio after the text, so text("Cafe") shows as "Cafe 2".
     */
    private fun text(text: String) = """{"type": "text", "text": "$text", "precio": "2"}"""

    /** Linked by a panel code and authorised, showing [menuFile]. */
    private fun linkedShowing(menuFile: String): Tv {
        val code = server.command("codigo")
        // The code must be issued before linking, since the server removes a code once a
        // registration uses it; pressMenu opens the dialog that link() fills.
        tv.open().pressMenu().link(server.url, code)
        // Device 1 is the one just registered, as the server numbers devices from 1 in creation
        // order.
        server.command("autorizar 1")
        server.command("menu 1 $menuFile")
        return tv.wait(10)
    }

    @Test
    fun firstStartShowsStatusThenQrPanel() {
        tv.open()
        assertTrue(tv.screen(), tv.screen().startsWith("Estado: NOVA INFINITY SCREENS"))
        assertEquals("Nova Infinity Screens", tv.activity.packageManager.getApplicationLabel(tv.activity.applicationInfo))
        tv.wait(1)
        assertTrue(tv.screen(), tv.screen().startsWith("Panel QR: Escanea este QR"))
    }

    @Test
    fun qrLinkIsConfirmedThenAuthorised() {
        tv.open().wait(1)
        assertTrue(tv.screen(), tv.screen().endsWith("imagen QR: puesta"))
        // This GET plays the phone scanning the QR: the server marks the device confirmed, and the
        // next poll turns that into the "Solicitud recibida" text.
        assertEquals(200, (URL(server.qrLink).openConnection() as HttpURLConnection).responseCode)
        tv.wait(10)
        assertTrue(tv.screen(), tv.screen().startsWith("Panel QR: Solicitud recibida"))
        server.command("autorizar 1")
        server.command("menu 1 ${menu("Carta", text("Cafe"))}")
        tv.wait(10)
        assertEquals("Pagina del reproductor: grChunkFinish: menu \"Carta\": Cafe 2", tv.screen())
    }

    @Test
    fun manualLinkRegistersTheDevice() {
        val code = server.command("codigo")
        tv.open().pressMenu().link(server.url, code)
        assertTrue(tv.screen(), tv.screen().contains("registrada.\nEstado: PENDIENTE"))
        assertTrue(server.command("dispositivos"), server.command("dispositivos").startsWith("#1 Nova Fire TV 8200 PENDIENTE"))
        assertTrue(tv.screen(), tv.wait(10).screen().startsWith("Estado: Estado de autorizacion: PENDIENTE"))
    }

    @Test
    fun pollShowsEachMenuAndTheServersNotices() {
        linkedShowing(menu("Desayuno", text("Cafe"), """{"type": "image", "src": "https://localhost/a.png"}"""))
        assertEquals("Pagina del reproductor: grChunkFinish: menu \"Desayuno\": Cafe 2, imagen https://localhost/a.png", tv.screen())
        server.command("menu 1 ${menu("Comida", text("Sopa"))}")
        assertEquals("Pagina del reproductor: grChunkFinish: menu \"Comida\": Sopa 2", tv.wait(10).screen())
        server.command("suspender 1 Cerrado")
        // Suspension and off-hours answers reach the page as grAndroidResponse carrying the
        // server's JSON, not as a menu.
        assertEquals("Pagina del reproductor: grAndroidResponse: {\"suspendido\":true,\"mensaje\":\"Cerrado\"}", tv.wait(10).screen())
        server.command("fuera_horario 1 A las 9")
        assertEquals("Pagina del reproductor: grAndroidResponse: {\"fuera_horario\":true,\"mensaje\":\"A las 9\"}", tv.wait(10).screen())
        server.command("rechazar 1")
        assertTrue(tv.screen(), tv.wait(10).screen().startsWith("Estado: Estado de autorizacion: RECHAZADO"))
    }

    @Test
    fun assignedVideoIsDownloadedAndPlayedLoopingMuted() {
        val mp4 = File.createTempFile("promo", ".mp4").apply { deleteOnExit(); writeBytes(ByteArray(4096) { it.toByte() }) }
        server.command("video ${mp4.path}")
        // The id in src must equal the id the panel returned, 1 for the first video, or the server
        // answers 403.
        linkedShowing(menu("Promo", """{"type": "video", "src": "/api/biblioteca/video/1"}"""))
        val file = File(tv.activity.filesDir, "infinity_videos/video_1")
        assertTrue(file.readBytes().contentEquals(mp4.readBytes()))
        assertEquals(file.path, shadowOf(tv.view<VideoView>("videoPlayer")).videoPath)
        assertTrue(tv.screen(), tv.screen().endsWith("reproduciendo en bucle=true volumen=0.0"))
        server.command("video ${mp4.path}")
        server.command("menu 1 ${menu("Promo 2", """{"type": "video", "src": "/api/biblioteca/video/2"}""")}")
        tv.wait(10)
        // After the switch to video 2, only its file is left in the cache folder, and suspension
        // below leaves it empty.
        assertEquals(listOf("video_2"), file.parentFile.list()!!.toList())
        server.command("suspender 1")
        tv.wait(10)
        assertEquals(listOf<String>(), file.parentFile.list()!!.toList())
    }

    @Test
    fun lastMenuComesBackOfflineAfterReopening() {
        linkedShowing(menu("Carta", text("Cafe")))
        server.stop()
        tv.close().open().wait(10)
        assertEquals("Pagina del reproductor: grChunkFinish: menu \"Carta\": Cafe 2", tv.screen())
    }

    // The rules and error paths that the jobs rest on.

    @Test
    fun linkDialogRefusesPlainHttpEmptyAndWrongCodes() {
        // A plain http address is refused in the dialog, and so is an empty code, with the same
        // message.
        tv.open().pressMenu().link("http://localhost:1", server.command("codigo"))
        assertTrue(tv.screen(), tv.screen().startsWith("Estado: Introduce una direccion HTTPS valida"))
        tv.pressMenu().link(server.url, "")
        assertTrue(tv.screen(), tv.screen().startsWith("Estado: Introduce una direccion HTTPS valida"))
        // A code that was never issued reaches the server, whose 400 error text is shown; no
        // device is created.
        tv.pressMenu().link(server.url, "000000")
        assertTrue(tv.screen(), tv.screen().startsWith("Estado: No se registro (HTTP 400).\nCodigo de enlace no valido"))
        assertEquals("ninguno", server.command("dispositivos"))
    }

    @Test
    fun serverErrorKeepsTheMenuAndRefusedCredentialsBlockIt() {
        linkedShowing(menu("Carta", text("Cafe")))
        server.http.createContext("/api/dispositivos/consultar") { it.sendResponseHeaders(503, -1); it.close() }
        assertEquals("Pagina del reproductor: grChunkFinish: menu \"Carta\": Cafe 2", tv.wait(10).screen())
        // With the 503 context removed next, a secret the server never saw makes the following
        // poll answer 401.
        tv.prefs.edit().putString("secreto", "0".repeat(64)).apply()
        server.http.removeContext("/api/dispositivos/consultar")
        assertTrue(tv.screen(), tv.wait(10).screen().startsWith("Estado: Registro rechazado (HTTP 401)"))
        server.http.createContext("/api/dispositivos/consultar") { it.sendResponseHeaders(503, -1); it.close() }
        tv.close().open().wait(10)
        assertTrue(tv.screen(), tv.screen().startsWith("Estado: Servidor temporalmente no disponible"))
        // page is the reopened activity's WebView shadow, so an empty list means nothing reached
        // the page, no cached menu included.
        assertTrue(tv.page.calls.isEmpty())
    }

    @Test
    fun videoOfWrongTypeOrLengthIsRefused() {
        server.command("video ${File.createTempFile("promo", ".bin").apply { deleteOnExit(); writeBytes(ByteArray(4096)) }.path}")
        linkedShowing(menu("Promo", """{"type": "video", "src": "/api/biblioteca/video/1"}"""))
        assertTrue(tv.screen(), tv.screen().startsWith("Estado: Error descargando video"))
        // This handler announces 4096 bytes but writes 100 and closes, so the app receives a short
        // body.
        server.http.createContext("/api/dispositivos/video") {
            it.responseHeaders.set("Content-Type", "video/mp4")
            it.sendResponseHeaders(200, 4096)
            it.responseBody.write(ByteArray(100))
            it.close()
        }
        assertTrue(tv.screen(), tv.wait(10).screen().startsWith("Estado: Error descargando video"))
        assertFalse(File(tv.activity.filesDir, "infinity_videos/video_1").exists())
        assertEquals(View.GONE, tv.view<VideoView>("videoPlayer").visibility)
    }

    @Test
    fun offlineMenuOlderThanThirtyDaysIsDropped() {
        linkedShowing(menu("Carta", text("Cafe")))
        server.stop()
        // Backdating the save time by 31 days makes the next offline fallback treat the kept menu
        // as expired and delete its file.
        tv.prefs.edit().putLong("offline_saved_at", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).apply()
        assertTrue(tv.screen(), tv.wait(10).screen().startsWith("Estado: Menu offline vencido"))
        assertFalse(File(tv.activity.filesDir, "nova_last_menu.json").exists())
    }

    @Test
    fun unchangedMenuIsNotSentAgain() {
        linkedShowing(menu("Carta", text("Cafe")))
        val sent = tv.page.calls.size
        tv.wait(10).wait(10)
        assertEquals(sent, tv.page.calls.size)
    }
}
