/*
 * Tests Bateria's manufacturer check and its choice of auto-start settings screen.
 * Build.MANUFACTURER is changed by reflection, and Robolectric is made to reject activities nobody
 * declares. With no maker screen the generic app details screen opens; when several maker screens
 * exist, the first one Bateria tries wins.
 */
package com.melnora.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BateriaTest {
    /**
     * This writes a static field, so the value stays changed for the rest of the test.
     */
    private fun marca(m: String) = ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", m)

    @Test fun marcasEstrictas() {
        marca("Xiaomi"); assertTrue(Bateria.esMarcaEstricta)
        marca("Google"); assertFalse(Bateria.esMarcaEstricta)
    }

    @Test fun abreLaPrimeraPantallaQueExiste() {
        // Como en el teléfono: abrir una pantalla que no existe falla.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val ajustes = ComponentName("ajustes", "ajustes.Detalles")
        pm.addActivityIfNotPresent(ajustes)
        pm.addIntentFilterForActivity(ajustes, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        // Sin pantallas del fabricante: los detalles de la app.
        Bateria.abrirInicioAutomatico(app)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        // The data is the package URI of the app under test.
        assertEquals("package:com.melnora.app", i.dataString)
        // Con dos, gana la primera.
        val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        pm.addActivityIfNotPresent(ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"))
        // Both maker screens are registered; the assertion expects the one Bateria tries first.
        pm.addActivityIfNotPresent(miui)
        Bateria.abrirInicioAutomatico(app)
        assertEquals(miui, shadowOf(app).nextStartedActivity.component)
    }
}
