/*
 * Tests how DelegationService routes notifications that come from the web. Emergency titles go to
 * the siren channel with a full-screen intent and the insistent flag, and speed warnings go to the
 * speed channel without either. Other titles take the normal path, and nothing is shown while an
 * alarm key is stored. The last test checks the answer to the location permission extra command.
 */
package com.melnora.app

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DelegationServiceTest {
    /**
     * lazy, so the service is built inside each test after Robolectric has set up the application.
     */
    private val srv by lazy { Robolectric.buildService(DelegationService::class.java).create().get() }
    private val abrir by lazy { PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE) }

    /**
     * Every post uses tag web and id 5, so aviso reads back the same slot.
     */
    private fun avisar(titulo: String) = srv.onNotifyNotificationWithChannel("web", 5,
        Notification.Builder(app, "x").setContentTitle(titulo).setContentText("Bus 7")
            .setContentIntent(abrir).build(), "General")

    private fun aviso() = avisos.getNotification("web", 5)

    @Test fun emergenciaSuenaAPantallaCompleta() {
        assertTrue(avisar("EMERGENCIA · Bus 7"))
        val n = aviso()
        assertEquals("emergencias_sve", n.channelId)
        assertEquals(abrir, n.fullScreenIntent)
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
    }

    @Test fun excesoVaPorSuCanalSinSirena() {
        assertTrue(avisar("Exceso de velocidad · Bus 7"))
        val n = aviso()
        assertEquals("alertas-velocidad", n.channelId)
        assertNull(n.fullScreenIntent)
        assertEquals(0, n.flags and Notification.FLAG_INSISTENT)
    }

    @Test fun conLlaveDeAlarmasNoSeMuestra() {
        Ajustes.guardarAlarmas(app, "x")
        // Both calls report the notification as handled, yet nothing is posted.
        assertTrue(avisar("EMERGENCIA · Bus 7")); assertTrue(avisar("Prueba de alarma"))
        assertEquals(0, avisos.size())
    }

    @Test fun otroTituloSigueElCaminoNormal() {
        // androidx.browser lo copia a un canal con el nombre que da la web.
        assertTrue(avisar("Llegó el bus"))
        // The test expects the channel id that the library builds for the channel name General.
        assertEquals("general_channel_id", aviso().channelId)
    }

    @Test fun respondeElPermisoDeUbicacion() {
        fun permiso() = srv.onExtraCommand("checkAndroidLocationPermission", Bundle(), null)!!
            .getBoolean("locationPermission")
        assertFalse(permiso())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(permiso())
    }
}
