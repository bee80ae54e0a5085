/*
 * Tests the route question notification. Answering yes reports the mark to the server and removes
 * the question. A send that fails, for a bus the server does not know, replaces the question with
 * a failure notice under the same id that offers a single button.
 */
package com.melnora.app

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvisoRutaTest {

    /**
     * Every post for student a1 uses this id, so a later notice replaces an earlier one.
     */
    private val id = AvisoRuta.idPregunta("a1")
    private fun titulo() = avisos.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test fun siSubioMarcaAlAlumnoYLaFallaSeAvisa() {
        val s = servidor()
        Ajustes.guardarGps(app, "COL1", "7", "tok")
        AvisoRuta.preguntar(app, "avisos_ruta_sve2", "a1", "¿Ya subió Ana?", "", true)
        val n = avisos.getNotification(id)
        assertEquals(listOf("Sí, subió", "No subió", "Después"), n.actions.map { it.title.toString() })
        n.actions[0].actionIntent.send()
        esperar { s.marcas == listOf("marcar:a1") }
        // A null title means the notification was removed after the mark succeeded.
        assertEquals(null, titulo())

        // Bus que el servidor no conoce: la pregunta se cambia por el aviso de la falla.
        Ajustes.guardarGps(app, "COL1", "9", "tok")
        AvisoRuta.preguntar(app, "avisos_ruta_sve2", "a1", "¿Ya subió Ana?", "", true)
        avisos.getNotification(id).actions[2].actionIntent.send()
        esperar { titulo() == "No se pudo guardar · Bus 9" }
        assertEquals(listOf("Entendido"), avisos.getNotification(id).actions.map { it.title.toString() })
        assertEquals(listOf("marcar:a1"), s.marcas)
    }
}
