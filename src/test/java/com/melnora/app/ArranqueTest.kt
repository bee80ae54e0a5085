/*
 * Checks that the GPS watchdog alarm, when fired, restarts both GpsService and ProteccionService
 * through Arranque and leaves exactly one new watchdog scheduled. It also checks that after
 * GpsService.detener the same broadcast no longer starts GPS or schedules a watchdog.
 */
package com.melnora.app

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun vigiaGps() = alarmas.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == "com.melnora.app.VIGIA_GPS" }

    /** Lo que arrancó desde la última vez. */
    private fun iniciados() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    @Test fun elVigiaVuelveALevantarElGpsYLaProteccion() {
        GpsService.iniciar(app, "COL1", "7", "tok")
        Ajustes.guardarSos(app, "COL1", "7", "llave-sos")
        val vigia = vigiaGps().single()
        // Drains the queue of started services, so the next call sees only what the alarm caused.
        iniciados()
        // La alarma se dispara: manda su intent a Arranque.
        alarmas.fireAlarm(vigia)
        correr()
        assertTrue(iniciados().containsAll(listOf(GpsService::class.java.name, ProteccionService::class.java.name)))
        // Exactly one: restarting GPS replaces the watchdog instead of adding a second.
        assertEquals(1, vigiaGps().size)

        GpsService.detener(app)
        assertTrue(vigiaGps().isEmpty())
        iniciados()
        // The saved intent is sent directly because detener removed the scheduled alarm.
        app.sendBroadcast(shadowOf(vigia.operation).savedIntent)
        correr()
        assertFalse(GpsService::class.java.name in iniciados())
        assertTrue(vigiaGps().isEmpty())
    }
}
