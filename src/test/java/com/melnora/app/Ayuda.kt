/*
 * Shared test helpers: the Robolectric application, its shadow notification manager, a fresh test
 * server, a started protection service, search through view trees for text, and a loop that waits
 * for app threads by idling the main looper.
 */
package com.melnora.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import sve.servidor.ServidorSve

// Ayudas de las pruebas: la app, el servidor de prueba y la espera de los hilos de la app.

val app: Application get() = RuntimeEnvironment.getApplication()

/** Las notificaciones que la app publicó. */
val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java))

/** El servidor de prueba, limpio: bus COL1/7 conocido, versión 1. */
fun servidor(version: Int = 1) = ServidorSve.iniciar("tok", "llave-sos", 4, "llave-alarmas", version, "COL1/7")

/** La protección SOS de COL1/7 en marcha, arrancada como lo hace la app. */
fun proteccion(): ProteccionService {
    // Follows the app's own order: save the settings, call iniciar, then build the service from
    // the intent iniciar queued.
    Ajustes.guardarSos(app, "COL1", "7", "llave-sos")
    ProteccionService.iniciar(app)
    return Robolectric.buildService(ProteccionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
}

/** Todos los textos de una vista, en orden. */
fun textos(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
    else -> emptyList()
}

/** La primera vista cuyo texto contiene [t]. */
fun vista(v: View, t: String): View? = when {
    // Depth-first search: a matching TextView is returned before its later siblings are searched.
    v is TextView && v.text.contains(t) -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { vista(v.getChildAt(it), t) }
    else -> null
}

/** Toca la tarjeta que contiene el texto. */
fun tocar(a: Activity, t: String) = (vista(a.window.decorView, t)!!.parent as View).performClick()

/** Corre lo que espera en el hilo principal. */
fun correr() = shadowOf(Looper.getMainLooper()).idle()

/** Corre el hilo principal hasta que se cumpla [cond] (los envíos van en otros hilos). */
fun esperar(ms: Long = 5000, cond: () -> Boolean) {
    // Each check runs after the main looper is idled, because app threads post their results
    // there. With the default 5000 ms and a 20 ms pause per loop, the condition is tested at most
    // about 250 times before the test fails.
    val fin = System.currentTimeMillis() + ms
    while (true) {
        correr()
        if (cond()) return
        if (System.currentTimeMillis() > fin) fail("No se cumplió a tiempo")
        Thread.sleep(20)
    }
}
