/*
 * Tests the buttons on the end-of-route notification: each tap sends the chosen action, and the
 * same notice's text then reports the result. Ending with logout turns the GPS flag off and
 * records one salir on the server. An expired token leaves that list unchanged and shows the
 * no-internet message. Ending the route keeps the protection service's own notice.
 */
package com.melnora.app

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinRutaTest {

    private fun texto() = avisos.getNotification(FinRuta.FIN)?.extras?.getString(Notification.EXTRA_TEXT)
    /**
     * This local tocar takes precedence over the one in Ayuda. It posts the notice again before
     * each tap, so the button always comes from a current notice.
     */
    private fun tocar(boton: String) {
        FinRuta.avisar(app, "recordatorios", "Ya dejó a todos los alumnos.")
        avisos.getNotification(FinRuta.FIN).actions.single { it.title == boton }.actionIntent.send()
        correr()
    }

    @Test fun terminarYCerrarSesionApagaElGps() {
        val s = servidor()
        Ajustes.guardarGps(app, "COL1", "7", "tok")
        tocar("Terminar y cerrar sesión")
        assertFalse(Ajustes.gpsEncendido(app))
        esperar { texto() == "Ruta terminada y sesión cerrada. El GPS se apagó." }
        // Exactly one entry, from the logout call.
        assertEquals(listOf("salir"), s.fines)

        // Sesión vencida: el servidor no acepta y se pide terminar desde la app.
        Ajustes.guardarGps(app, "COL1", "7", "vencido")
        tocar("Terminar ruta")
        esperar { texto()?.startsWith("No se pudo terminar la ruta (sin internet)") == true }
        // Still one entry: the rejected request added nothing on the server.
        assertEquals(listOf("salir"), s.fines)
    }

    @Test fun elAvisoDeLaProteccionSigue() {
        servidor()
        val p = proteccion()
        val activo = { avisos.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "SVE activo" } }
        Ajustes.guardarGps(app, "COL1", "7", "tok")
        FinRuta.avisar(app, "recordatorios", "Ya dejó a todos los alumnos.")
        assertTrue(activo())
        tocar("Terminar ruta")
        esperar { texto() == "Ruta terminada. Los papás ya no ven el bus." }
        assertTrue(activo())
        // The protection service is destroyed by hand, since nothing else stops it in this test.
        p.onDestroy()
    }
}
