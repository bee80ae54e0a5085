/*
 * Robolectric tests of the alarm flow against the test server. They cover MainActivity taking the
 * key from its intent and starting the service, each server case producing exactly one siren
 * notification, and a rejected key stopping the service. alarmas keeps only emergency-channel
 * notifications, so the service's permanent notice is not counted.
 */
package com.melnora.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sve.servidor.ServidorSve

@RunWith(RobolectricTestRunner::class)
class AlarmasServiceTest {

    private fun alarmas() = avisos.allNotifications.filter { it.channelId == "emergencias_sve" }

    @Test fun laWebEntregaLaLlaveYSuenaCadaAlarmaUnaVez() {
        // Case 7 exists before the service starts, so the first poll must raise it.
        val s = servidor()
        s.casos.add(ServidorSve.Caso("7", "boton"))
        Ajustes.guardarRol(app, "encargado")
        val roles = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("alarmas", "llave-alarmas").putExtra("ruta", "/encargado")).setup().get()
        assertEquals("llave-alarmas", Ajustes.alarmasLlave(app))
        // The test expects the activity to open the role's web path with app=2 added.
        assertEquals("https://rutas-escolares.example/encargado?app=2", shadowOf(roles).nextStartedActivity.dataString)
        val inicio = shadowOf(app).nextStartedService
        assertEquals(AlarmasService::class.java.name, inicio.component!!.className)

        // startCommand posts tic, and the first request runs on the worker thread. esperar keeps
        // idling the main looper until Sirena's posted call lands.
        val c = Robolectric.buildService(AlarmasService::class.java, inicio).create().startCommand(0, 1)
        esperar { alarmas().isNotEmpty() }
        val n = alarmas().single()
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("EMERGENCIA"))
        assertNotNull(n.fullScreenIntent)
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        val abre = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, abre.component!!.className)
        assertEquals("/encargado", abre.getStringExtra("ruta"))

        // El siguiente sondeo trae una alarma nueva y deja la primera como estaba.
        s.casos.add(ServidorSve.Caso("8", "boton"))
        // Advancing the paused main looper by the ten-second interval runs tic again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        esperar { alarmas().size == 2 }
        // assertSame shows the first notification was not posted again, because its id was already
        // in vistas.
        assertSame(n, alarmas().single { it.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("Bus 7") })
        c.destroy()
    }

    @Test fun llaveRechazadaDetieneElServicio() {
        servidor()
        // The test expects any key other than the server's alarm key to get a 401, so the service
        // stops itself before any alarm is raised.
        Ajustes.guardarAlarmas(app, "vieja")
        val c = Robolectric.buildService(AlarmasService::class.java).create().startCommand(0, 1)
        esperar { shadowOf(c.get()).isStoppedBySelf }
        assertTrue(alarmas().isEmpty())
    }
}
