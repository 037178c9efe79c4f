// The start: MainActivity on a TV under Robolectric against the server stand-in, driven from standard input.
package com.melvaren.digitalsignage

import com.melvaren.digitalsignage.stubs.PlayerPageShadow
import com.melvaren.digitalsignage.stubs.SignageServer
import com.melvaren.digitalsignage.stubs.Tv
import java.net.URL
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * Runs ConsoleSession through JUnit, which lets the Robolectric runner named on it load the
 * Android environment and PlayerPageShadow before run() starts; the exit code is 0 only when no
 * test failed, and each failure's trace is printed first.
 */
fun main() {
    val result = JUnitCore.runClasses(ConsoleSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPageShadow::class])
class ConsoleSession {
    private val help = """
        TV: abrir | cerrar | esperar [segundos] | menu | enlazar <servidor|-> <codigo> | tocar | pantalla
        Panel: codigo | dispositivos | autorizar N | rechazar N | menu N archivo.json | video archivo.mp4
               suspender N [mensaje] | fuera_horario N [mensaje] | normal N
        Telefono: abrir-enlace [url del QR, o el ultimo]    Servidor: parar | arrancar    salir
    """.trimIndent()

    @Test
    fun run() {
        val server = SignageServer().start()
        val tv = Tv(server.url)
        println("Servidor de prueba en ${server.url}\n$help")
        while (true) {
            print("> ")
            System.out.flush()
            // End of input makes readLine give null, which ends the loop like salir, so the TV and
            // server are still closed below.
            val line = readLine()?.trim() ?: break
            // A blank line trims and splits to a single empty word, which the "" branch skips
            // without printing the screen.
            val words = line.split(Regex("\\s+"))
            try {
                when (words[0]) {
                    "" -> continue
                    "salir" -> break
                    "abrir" -> tv.open()
                    "cerrar" -> tv.close()
                    "esperar" -> tv.wait(words.getOrNull(1)?.toLong() ?: 10)
                    "menu" -> if (words.size == 1) tv.pressMenu() else println(server.command(line))
                    "enlazar" -> tv.link(if (words[1] == "-") server.url else words[1], words.getOrNull(2).orEmpty())
                    "tocar" -> tv.tapStatus()
                    "pantalla" -> {}
                    "abrir-enlace" -> {
                        // With no URL given, opens the link from the last QR image the server
                        // served, as a phone scanning the TV would.
                        val connection = URL(words.getOrNull(1) ?: server.qrLink).openConnection() as java.net.HttpURLConnection
                        // A non-200 answer is read from the error stream, because
                        // HttpURLConnection's input stream throws for error codes; this way the
                        // server's message is printed.
                        println("Telefono: HTTP ${connection.responseCode} " +
                            (if (connection.responseCode == 200) connection.inputStream else connection.errorStream).bufferedReader().readText())
                    }
                    "parar" -> server.stop().also { println("Servidor parado") }
                    "arrancar" -> server.start().also { println("Servidor en ${server.url}") }
                    else -> println(server.command(line))
                }
                // Every handled command, panel ones included, is followed by what the TV shows;
                // continue and break skip this print, and a failing command skips it through the
                // catch.
                println(tv.screen())
            } catch (error: Exception) {
                println("Error: ${error.message}")
            }
        }
        // Reached on salir or end of input; closes the activity before stopping the server.
        tv.close()
        server.stop()
    }
}
