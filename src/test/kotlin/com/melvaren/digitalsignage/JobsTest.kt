package com.melvaren.digitalsignage

import com.melvaren.digitalsignage.stubs.PlayerPageShadow
import com.melvaren.digitalsignage.stubs.SignageServer
import com.melvaren.digitalsignage.stubs.Tv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPageShadow::class])
class JobsTest {
    private val server = SignageServer().start()
    private lateinit var tv: Tv

    @Before
    fun openTv() {
        tv = Tv(server.url)
    }

    @After
    fun stop() {
        tv.close()
        server.stop()
    }

    @Test
    fun firstStartShowsStatusThenQrPanel() {
        tv.open()
        assertTrue(tv.screen(), tv.screen().startsWith("Estado: NOVA INFINITY SCREENS"))
        assertEquals("Nova Infinity Screens", tv.activity.packageManager.getApplicationLabel(tv.activity.applicationInfo))
        tv.wait(1)
        assertTrue(tv.screen(), tv.screen().contains("Panel QR: Escanea este QR") && tv.screen().contains("imagen QR: puesta"))
    }
}
