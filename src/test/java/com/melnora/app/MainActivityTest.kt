/*
 * Checks MainActivity's role screen under Robolectric: the order of the role buttons, the
 * saved-bus shortcut, which pages it opens and the new-version dialog. Each test starts the local
 * server first. Opened pages are read through abierta as the data string of the next started
 * activity, and that value is null when nothing was started.
 */
package com.melnora.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Base of every page address the tests expect; each opened page ends in ?app=2.
     */
    private val web = "https://rutas-escolares.example"

    private fun abrir(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup()

    private fun abierta(a: Activity) = shadowOf(a).nextStartedActivity?.dataString

    @Test fun rolGuardadoPrimeroYCambiarBus() {
        servidor()
        Ajustes.guardarRol(app, "encargado")
        Ajustes.guardarGps(app, "COL1", "7", "tok")
        val a = abrir().get()
        val t = textos(a.window.decorView)
        val i = t.indexOf("¿Quién es usted?")
        // The saved role is offered first under CONTINUAR COMO, followed by its label.
        assertEquals(listOf("CONTINUAR COMO", "Encargado de rutas"), t.subList(i + 1, i + 3))
        assertTrue(t.indexOf("Papá o mamá") < t.indexOf("Piloto o monitora"))
        vista(a.window.decorView, "Bus 7 · COL1")!!.performClick()
        val piloto = shadowOf(a).nextStartedActivity
        assertEquals(PilotoActivity::class.java.name, piloto.component!!.className)
        // Tapping the saved bus opens PilotoActivity in configuration mode instead of going
        // straight to the route.
        assertTrue(piloto.getBooleanExtra("configurar", false))
    }

    @Test fun familiaPidePermisoYAbreLaWeb() {
        servidor()
        val a = abrir().get()
        tocar(a, "Papá o mamá")
        val pedido = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), pedido.requestedPermissions)
        // Nothing opens until the permission request has been answered.
        assertNull(abierta(a))
        // La web se abre aunque niegue el permiso.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("$web/familia?app=2", abierta(a))
        // Choosing the family role stores it.
        assertEquals("familia", Ajustes.rol(app))
        tocar(a, "Ver cómo funciona")
        assertEquals("$web/demo?app=2", abierta(a))
    }

    @Test fun rutaDelIntentSoloAdminOEncargado() {
        servidor()
        val c = abrir(Intent(app, MainActivity::class.java).putExtra("ruta", "/admin"))
        assertEquals("$web/admin?app=2", abierta(c.get()))
        // A later intent asking for /familia opens nothing; only admin or encargado routes are
        // followed.
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("ruta", "/familia"))
        assertNull(abierta(c.get()))
    }

    @Test fun avisaLaVersionNueva() {
        val s = servidor(version = 1)
        val c = abrir()
        esperar { "GET /api/app/version" in s.pedidos }
        // Gives the reply time to arrive and runs the posted work, so the absence of a dialog is
        // not a timing accident.
        Thread.sleep(300); correr()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        s.version = 2
        // Resuming checks the version again and picks up the server's new value 2.
        c.pause().resume()
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Hay una versión nueva de SVE", shadowOf(d).title)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); correr()
        // The positive button opens the download URL from the version reply.
        assertEquals("https://rutas-escolares.example/app/sve.apk", abierta(c.get()))
    }
}
