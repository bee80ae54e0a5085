/*
 * Tests ProteccionService's panic button. Screen-off and screen-on broadcasts count as presses,
 * enough presses inside a time window open an SOS case on the local server, and the server's
 * replies later end it. The service keeps its state in its companion, reached through P. antes
 * clears that state and builds a service for each test, and despues destroys it.
 */
package com.melnora.app

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sve.servidor.ServidorSve

@RunWith(RobolectricTestRunner::class)
class ProteccionServiceTest {
    private lateinit var s: ServidorSve
    private lateinit var srv: ProteccionService
    private val P = ProteccionService

    @Before fun antes() {
        s = servidor()
        // Companion state outlives each service, so it is cleared before the service is built.
        P.enEmergencia = false; P.prueba = false; P.contados = 0; P.ultimoToque = 0
        P.pruebaOk = 0; P.ultimoEnvio = 0; P.ultimoCodigo = 0
        srv = proteccion()
    }

    @After fun despues() = srv.onDestroy()

    // Encendidos y apagados de pantalla seguidos.
    private fun toques(n: Int) = repeat(n) {
        // Alternates off and on; idle lets the receiver handle each press before the next one is
        // sent.
        app.sendBroadcast(Intent(if (it % 2 == 0) Intent.ACTION_SCREEN_OFF else Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Avanza el reloj de a un tic (5 s) hasta que se cumpla.
    private fun tics(cond: () -> Boolean) = esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); cond() }

    /**
     * The count is read the way the app sees it, from the JSON state.
     */
    private fun contados() = JSONObject(P.estado(app)).getInt("contados")

    @Test fun botonAbreUnCasoYElServidorLoCierra() {
        // Four presses match the server's default of 4.
        toques(4)
        assertTrue(P.enEmergencia)
        esperar { Ajustes.sosAbierta(app) }
        assertEquals("boton", s.casos.single().origen)
        // Los envíos siguientes no abren otro caso.
        val t = P.ultimoEnvio
        tics { P.ultimoEnvio > t }
        assertEquals(1, s.casos.size); assertTrue(P.enEmergencia)
        // Closing the case for bus 7 makes the next reply say cerrada, which ends the emergency.
        s.cerrar("7")
        tics { !P.enEmergencia }
        assertFalse(Ajustes.sosActiva(app))
    }

    @Test fun enPruebaNoAbreCaso() {
        P.prueba = true
        toques(4)
        // In test mode the presses are only confirmed, with no case opened.
        assertTrue(P.pruebaOk > 0)
        assertFalse(P.enEmergencia); assertFalse(Ajustes.sosActiva(app))
        assertTrue(s.casos.isEmpty())
    }

    @Test fun llaveRechazadaTermina() {
        Ajustes.guardarSos(app, "COL1", "7", "mala")
        toques(4)
        // With a rejected key the emergency ends without a case.
        esperar { !P.enEmergencia }
        assertEquals(401, P.ultimoCodigo)
        assertFalse(Ajustes.sosActiva(app)); assertTrue(s.casos.isEmpty())
    }

    @Test fun toquesLentosNoCuentan() {
        toques(3)
        assertEquals(3, contados())
        // Pasada la ventana de 4 s los toques viejos se caen.
        Thread.sleep(4100)
        toques(1)
        assertEquals(1, contados()); assertFalse(P.enEmergencia)
        // Un toque de hace más de 6 s ya no se muestra.
        P.ultimoToque -= 6000
        assertEquals(0, contados())
    }

    @Test fun elServidorFijaLosToquesYLaVentana() {
        s.toques = 6
        // Running onStartCommand again fetches the press count from the server, which is saved as
        // 6.
        srv.onStartCommand(null, 0, 2)
        esperar { Ajustes.sosToques(app) == 6 }
        toques(4)
        assertFalse(P.enEmergencia)
        // Con 6 toques la ventana crece a 5,6 s.
        Thread.sleep(4300)
        // 4.3 s is past the old 4 s window but inside 5.6 s, so these 2 presses plus the earlier 4
        // make the 6 needed.
        toques(2)
        assertTrue(P.enEmergencia)
        esperar { Ajustes.sosAbierta(app) }
    }
}
