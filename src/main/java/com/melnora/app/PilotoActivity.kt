/*
 * Hosts the driver web page in a WebView with JavaScript on and exposes a Puente object under the
 * name SVE. The page drives GPS, SOS protection and battery settings through plain method calls on
 * it. Location and, from Android 13, notification permission are requested right after the page
 * starts loading, without waiting for the answer. The WebView is destroyed with the activity.
 */
package com.melnora.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Pantalla propia del piloto: la página del piloto dentro de un WebView,
 * con el puente "SVE" para llegar al GPS, al SOS y a la batería.
 */
class PilotoActivity : Activity() {

    private var web: WebView? = null

    override fun onCreate(sb: Bundle?) {
        super.onCreate(sb)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(Puente(), "SVE")
        }
        setContentView(web)
        // "Cambiar bus" abre la página en modo de configurar.
        val conf = intent.getBooleanExtra("configurar", false)
        // Example: with configurar true the query is configurar=1&app=2; otherwise it is only
        // app=2.
        web!!.loadUrl("https://rutas-escolares.example/piloto?" + (if (conf) "configurar=1&" else "") + "app=2")
        pedirPermisos()
    }

    /** El GPS y el SOS necesitan la ubicación; los avisos, el permiso de notificaciones (Android 13+). */
    private fun pedirPermisos() {
        val faltan = (listOf(Manifest.permission.ACCESS_FINE_LOCATION) +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()))
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only missing permissions are requested, and nothing is asked when all are granted. The
        // result is not handled in this activity.
        if (faltan.isNotEmpty()) requestPermissions(faltan.toTypedArray(), 22)
    }

    override fun onDestroy() { web?.destroy(); super.onDestroy() }

    /** Lo que la página del piloto puede llamar: un método por línea. */
    inner class Puente {
        /**
         * Methods marked JavascriptInterface run on a WebView background thread, not the main
         * thread, so each call below reaches Ajustes and the services from that thread.
         */
        private val ctx get() = this@PilotoActivity
        @JavascriptInterface fun iniciarGps(codigo: String, bus: String, token: String) = GpsService.iniciar(ctx, codigo, bus, token)
        @JavascriptInterface fun detenerGps() = GpsService.detener(ctx)
        @JavascriptInterface fun estadoGps(): String = GpsService.estado()
        @JavascriptInterface fun ubicacion(): String = GpsService.ultimaUbicacion()
        /**
         * The settings are saved before protection starts, so they are already stored when iniciar
         * runs.
         */
        @JavascriptInterface fun guardarSos(codigo: String, bus: String, llave: String) { Ajustes.guardarSos(ctx, codigo, bus, llave); ProteccionService.iniciar(ctx) }
        @JavascriptInterface fun estadoSos(): String = ProteccionService.estado(ctx)
        @JavascriptInterface fun sos(origen: String) = ProteccionService.activar(ctx, origen)
        /**
         * This writes a field of ProteccionService directly. It is not kept in Ajustes, so the
         * value is lost when the process ends.
         */
        @JavascriptInterface fun probarSos(activa: Boolean) { ProteccionService.prueba = activa }
        @JavascriptInterface fun pedirBateria(): Boolean = Bateria.pedirSinRestriccion(ctx)
        @JavascriptInterface fun abrirInicioAutomatico() = Bateria.abrirInicioAutomatico(ctx)
        @JavascriptInterface fun marcaEstricta(): Boolean = Bateria.esMarcaEstricta
    }
}
