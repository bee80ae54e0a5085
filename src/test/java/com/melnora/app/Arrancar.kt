/*
 * Launches MainActivity through the package's launch intent under Robolectric, with the test
 * server running. It then prints the activity's class name and every TextView text in view order,
 * and asserts nothing.
 */
package com.melnora.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * No es una prueba: arranca la app en su anfitrión (Robolectric) como lo hace el lanzador, con el
 * servidor de prueba arriba, e imprime los textos de la pantalla. Lo corre el comando del README.
 */
@RunWith(RobolectricTestRunner::class)
class Arrancar {
    @Test fun abrir() {
        servidor()
        // Throws if the manifest declares no launcher activity.
        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val pantalla = Robolectric.buildActivity(MainActivity::class.java, lanzar).setup().get()
        println("=== SVE: ${pantalla.javaClass.simpleName} ===")
        textos(pantalla.window.decorView).forEach { println(it) }
    }
}
