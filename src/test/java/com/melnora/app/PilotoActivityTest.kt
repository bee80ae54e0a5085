/*
 * Checks PilotoActivity: the page its WebView loads, the permissions it asks for, and the
 * JavaScript bridge named SVE that the page uses to start GpsService and ProteccionService. llamar
 * invokes the bridge by reflection but only finds methods annotated @JavascriptInterface, so a
 * method the page could not reach makes .single fail the test.
 */
package com.melnora.app

import android.Manifest
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PilotoActivityTest {

    /** Llama al puente como la página: solo llegan los métodos marcados. */
    private fun llamar(puente: Any, metodo: String, vararg args: Any?) = puente.javaClass.methods
        .single { it.name == metodo && it.isAnnotationPresent(JavascriptInterface::class.java) }
        .invoke(puente, *args)

    /**
     * The WebView is the first child of the activity's content view.
     */
    private fun web(a: PilotoActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Class name of the next started service; it fails if no service was started.
     */
    private fun servicio() = shadowOf(app).nextStartedService.component!!.className

    @Test fun pilotoAbreSuPantallaYElPuenteLlegaALaApp() {
        servidor()
        val roles = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tocar(roles, "Piloto o monitora")
        val abrir = shadowOf(roles).nextStartedActivity
        val piloto = Robolectric.buildActivity(PilotoActivity::class.java, abrir).setup().get()
        val web = web(piloto)
        // The driver page is loaded with JavaScript turned on.
        assertEquals("https://rutas-escolares.example/piloto?app=2", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // Location and notification permissions are requested together, in this order.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(piloto).lastRequestedPermission.requestedPermissions)

        val sve = shadowOf(web).getJavascriptInterface("SVE")
        llamar(sve, "iniciarGps", "COL1", "7", "tok")
        assertEquals(GpsService::class.java.name, servicio())
        // estadoGps returns a JSON string with at least an activo field.
        assertTrue(JSONObject(llamar(sve, "estadoGps") as String).has("activo"))
        llamar(sve, "guardarSos", "COL1", "7", "llave-sos")
        assertEquals(ProteccionService::class.java.name, servicio())
        // La pantalla de roles ya muestra el bus guardado.
        val otra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // startsWith, because the label may carry more text after the bus.
        assertTrue(textos(otra.window.decorView).any { it.startsWith("Bus 7 · COL1") })
    }

    @Test fun cambiarBusAbreLaConfiguracion() {
        val abrir = android.content.Intent(app, PilotoActivity::class.java).putExtra("configurar", true)
        val piloto = Robolectric.buildActivity(PilotoActivity::class.java, abrir).setup().get()
        val web = web(piloto)
        // The configurar extra adds configurar=1 ahead of app=2.
        assertEquals("https://rutas-escolares.example/piloto?configurar=1&app=2", shadowOf(web).lastLoadedUrl)
    }
}
