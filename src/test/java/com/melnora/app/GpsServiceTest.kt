/*
 * Runs GpsService under Robolectric against the local ServidorSve and checks which fixes it
 * accepts, what it sends, and what it shows or keeps. Each test either starts the service the way
 * the app does (arrancar, which stores credentials and expects a foreground notification) or only
 * creates it (creado, which sends nothing, so enCola counts accepted fixes). It then feeds
 * Location objects built by fix to onLocationChanged and reads the companion state activo, enCola
 * and error. That state outlives a single service, so antes resets it and despues destroys every
 * service kept in vivos. Sending is retried on a 3 s tick, so esperarTic advances the main looper
 * while polling.
 */
package com.melnora.app

import android.app.Notification
import android.location.Location
import android.os.Looper
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sve.servidor.ServidorSve

// GPS del bus: arranque, envío por lotes, campos de la respuesta, códigos de error y filtros.
@RunWith(RobolectricTestRunner::class)
class GpsServiceTest {

    /**
     * Base epoch in ms for every fix, so server times can be compared exactly: fix(20, …) carries
     * T0 + 20_000.
     */
    private val T0 = 1_700_000_000_000L
    private lateinit var srv: ServidorSve
    private val vivos = mutableListOf<GpsService>()
    /**
     * The queue the service writes to disk. The tests read it after onDestroy to see what was
     * kept, and check when it is deleted.
     */
    private val archivo get() = File(app.filesDir, "cola.json")

    @Before fun antes() {
        srv = servidor()
        // These companion fields survive from one test to the next in the same process, so they
        // must be cleared before each test.
        GpsService.activo = false; GpsService.enCola = 0; GpsService.error = null
    }

    /**
     * Destroying every service built here stops leftover ticks or queue writes from reaching the
     * next test.
     */
    @After fun despues() = vivos.forEach { it.onDestroy() }

    /** Lectura a [m] metros al norte del inicio, [s] segundos después. */
    private fun fix(s: Int, m: Double, acc: Float? = 5f, v: Float? = 10f, prov: String = "gps") = Location(prov).apply {
        // About 111_320 m per degree of latitude, so m=100 adds about 0.000898°. Longitude is
        // fixed, so every move is due north and the distance between two fixes is the difference
        // of their m.
        latitude = 14.6 + m / 111_320.0; longitude = -90.5; time = T0 + s * 1000L
        // A null argument leaves accuracy or speed unset, so the Location reports none at all.
        // This is how tests build fixes with no accuracy and network fixes with no speed.
        acc?.let { accuracy = it }; v?.let { speed = it }
    }

    /** Como lo arranca la app: GpsService.iniciar y el intent que pidió. */
    private fun arrancar(token: String = "tok"): GpsService {
        GpsService.iniciar(app, "COL1", "7", token)
        // Takes the intent that iniciar asked for, so the built service receives the same extras
        // the app would pass.
        val i = shadowOf(app).nextStartedService
        assertEquals(GpsService::class.java.name, i.component?.className)
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, after which the
        // service is registered for cleanup.
        return Robolectric.buildService(GpsService::class.java, i).create().startCommand(0, 1).get().also { vivos += it }
    }

    /** Solo creado y sin credenciales: no manda nada, enCola cuenta lo aceptado. */
    private fun creado() = Robolectric.buildService(GpsService::class.java).create().get().also { vivos += it }

    /** Pone un campo privado de hora [ms] atrás. */
    private fun atrasar(s: GpsService, campo: String, ms: Long) =
        GpsService::class.java.getDeclaredField(campo).apply { isAccessible = true }.setLong(s, System.currentTimeMillis() - ms)

    /** Espera dejando correr el tic de 3 s (que reintenta el envío). */
    private fun esperarTic(cond: () -> Boolean) = esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); cond() }

    /**
     * Reads a text extra from a notification, the title by default.
     */
    private fun texto(n: Notification, k: String = Notification.EXTRA_TITLE) = n.extras.getCharSequence(k).toString()

    @Test fun laUbicacionLlegaAlServidor() {
        val s = arrancar()
        // Starting must turn on both the companion flag and the stored setting.
        assertTrue(GpsService.activo && Ajustes.gpsEncendido(app))
        assertNotNull(shadowOf(s).lastForegroundNotification)
        val l = listOf(fix(0, 0.0), fix(10, 100.0), fix(20, 200.0))
        l.forEach { s.onLocationChanged(it) }
        // All three points delivered and the queue drained; the next line also proves they were
        // sent in order.
        esperarTic { srv.puntos.size == 3 && GpsService.enCola == 0 }
        assertEquals(l.map { it.latitude }, srv.puntos.map { it.getDouble("lat") })
        // The t field is the fix's own time, not the time it was sent.
        assertEquals(T0 + 20_000, srv.puntos[2].getLong("t"))
        assertNull(GpsService.error)
    }

    @Test fun camposDeLaRespuesta() {
        val s = arrancar()
        // 301 puntos sin token (no se mandan): el primer lote lleva 300 y queda 1.
        Ajustes.guardarGps(app, "COL1", "7", "")
        // Fixes 10 s and 100 m apart move at 10 m/s, matching their speed, so all 301 are accepted
        // (k runs 0..300).
        for (k in 0..300) s.onLocationChanged(fix(10 * k, 100.0 * k))
        assertEquals(301, GpsService.enCola)
        Ajustes.guardarGps(app, "COL1", "7", "tok")
        // The server's handler thread copies and clears extras under this same lock, so the fields
        // are added atomically.
        synchronized(srv.extras) {
            srv.extras.put("fin", "Ya bajaron todos").put("avisos", JSONArray().put("Calle cerrada"))
                .put("preguntas", JSONArray().put(JSONObject().put("id", "a1").put("nombre", "Ana")))
                .put("velocidad", JSONObject().put("hablar", true).put("kmh", 72).put("limite", 60))
                .put("gps", JSONObject().put("precision", "normal").put("distancia", 500).put("intervalo", 30).put("precisionM", 50))
                .put("apagar", true)
        }
        // The end-of-route notification appears only after a reply carrying these fields has been
        // handled.
        esperarTic { avisos.getNotification(FinRuta.FIN) != null }
        assertTrue(srv.puntos.size >= 300)
        // apagar con un punto pendiente no apaga.
        assertTrue(Ajustes.gpsEncendido(app))
        // The title is built from the bus number; the fin text does not appear in it.
        assertEquals("Ruta completa · Bus 7", texto(avisos.getNotification(FinRuta.FIN)))
        assertEquals("¿Ya subió Ana?", texto(avisos.getNotification(AvisoRuta.idPregunta("a1"))))
        assertTrue(avisos.allNotifications.any { texto(it) == "Aviso de la ruta · Bus 7" && texto(it, Notification.EXTRA_TEXT) == "Calle cerrada" })
        // kmh and limite from the reply both end up in the body text.
        assertEquals("Va a 72 km/h. El límite es 60 km/h.", texto(avisos.getNotification(AvisoRuta.VELOCIDAD), Notification.EXTRA_TEXT))
        // gps: se usa ya (acotado) y queda guardado para el próximo arranque.
        val nueva = { listOf(GpsService.modo, GpsService.distanciaM, GpsService.intervaloMs, GpsService.precisionM) }
        // distancia 500 is applied as 100 (capped), intervalo 30 becomes 30_000 ms, and precisionM
        // 50 is kept.
        assertEquals(listOf("normal", 100f, 30_000L, 50f), nueva())
        GpsService.modo = "maxima"; GpsService.distanciaM = 10f
        creado()
        // A freshly created service replaces the overwritten companion values with the saved ones,
        // so the reply was persisted.
        assertEquals(listOf("normal", 100f, 30_000L, 50f), nueva())
        // apagar con la cola vacía apaga (antes se manda el punto que quedó).
        esperarTic { GpsService.enCola == 0 }
        // Queues apagar again, because the earlier reply consumed it.
        synchronized(srv.extras) { srv.extras.put("apagar", true) }
        // A new fix 10 s after the last accepted one gives the next send something to carry, and
        // the reply holding apagar with it.
        s.onLocationChanged(fix(3010, 30_200.0))
        esperarTic { !Ajustes.gpsEncendido(app) }
        assertEquals(0, GpsService.enCola)
        // The service stopped itself rather than only switching the setting off.
        assertEquals(GpsService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test fun codigosDeError() {
        val s = arrancar()
        // Otro código (503, servidor caído): los puntos se quedan.
        srv.caido = true
        s.onLocationChanged(fix(0, 0.0))
        esperar { GpsService.error != null }
        assertEquals("SVE no responde. Los puntos se guardan y se mandan después.", GpsService.error)
        // The point stays queued after the failed send.
        assertEquals(1, GpsService.enCola)
        // 404 (bus desconocido): se tiran y sigue encendido.
        srv.caido = false
        // Bus 9 is expected to be unknown to the server, so the tick's retry, which uses the
        // changed bus, gets 404.
        Ajustes.guardarGps(app, "COL1", "9", "tok")
        esperarTic { GpsService.error == "Bus desconocido" }
        assertEquals(0, GpsService.enCola)
        // A 404 drops the queue but leaves the service running.
        assertTrue(Ajustes.gpsEncendido(app)); assertFalse(shadowOf(s).isStoppedBySelf)
        // 423 (suspendido): se tiran y se apaga.
        Ajustes.guardarGps(app, "COL1", "7", "tok"); srv.suspendidos.add("COL1/7")
        // The queue was emptied by the 404, so a new fix is needed to trigger a send.
        s.onLocationChanged(fix(10, 100.0))
        esperarTic { shadowOf(s).isStoppedBySelf }
        assertEquals("Servicio suspendido", GpsService.error)
        assertEquals(0, GpsService.enCola); assertFalse(Ajustes.gpsEncendido(app))
        s.onDestroy()
        // After a 423, destroying the service leaves no queue file behind.
        assertFalse(archivo.exists())
    }

    @Test fun sesionVencidaGuardaLaColaParaElProximoArranque() {
        // A token the server rejects gets 401 on the first send.
        val s = arrancar("malo")
        // Sin tic: un solo envío, así no queda otro 401 en camino que apague el siguiente arranque.
        s.onLocationChanged(fix(0, 0.0))
        esperar { shadowOf(s).isStoppedBySelf }
        assertTrue(GpsService.error!!.contains("sesión"))
        assertFalse(Ajustes.gpsEncendido(app)); assertEquals(1, GpsService.enCola)
        s.onDestroy()
        // onDestroy saved the one unsent point to the file.
        assertEquals(1, JSONArray(archivo.readText()).length())
        // El siguiente arranque la carga y la manda; el archivo sigue hasta que el tic ve la cola vacía.
        arrancar()
        // The file is not deleted when it is loaded at start.
        assertTrue(archivo.exists())
        esperarTic { srv.puntos.size == 1 && GpsService.enCola == 0 }
        // The point sent is the original one from before the restart.
        assertEquals(T0, srv.puntos[0].getLong("t"))
        esperarTic { !archivo.exists() }
    }

    @Test fun precisionSeAflojaSinPuntos() {
        val s = creado()
        s.onLocationChanged(fix(0, 0.0, acc = 10f))
        // Right after an accepted fix, 60 m of accuracy is too loose.
        s.onLocationChanged(fix(10, 100.0, acc = 60f))
        assertEquals(1, GpsService.enCola)
        // Tras 10 s sin aceptar: hasta 75 m.
        atrasar(s, "ultimoAceptado", 11_000)
        // 90 m is over the 75 m allowed at this stage, so it is rejected; the 60 m fix after it is
        // accepted.
        s.onLocationChanged(fix(10, 100.0, acc = 90f))
        assertEquals(1, GpsService.enCola)
        s.onLocationChanged(fix(10, 100.0, acc = 60f))
        assertEquals(2, GpsService.enCola)
        // Tras 30 s: hasta 100 m; sin precisión nunca.
        atrasar(s, "ultimoAceptado", 31_000)
        // With no accuracy, the fix is rejected however long it has been.
        s.onLocationChanged(fix(20, 200.0, acc = null))
        // 120 m is over the 100 m allowed after 30 s.
        s.onLocationChanged(fix(20, 200.0, acc = 120f))
        assertEquals(2, GpsService.enCola)
        s.onLocationChanged(fix(20, 200.0, acc = 90f))
        assertEquals(3, GpsService.enCola)
    }

    @Test fun brincosParadoYDistancia() {
        val s = creado()
        s.onLocationChanged(fix(0, 0.0))
        // 1 km en 10 s: se tiran 5 brincos seguidos, el sexto entra.
        repeat(5) { s.onLocationChanged(fix(10, 1000.0)) }
        assertEquals(1, GpsService.enCola)
        s.onLocationChanged(fix(10, 1000.0))
        assertEquals(2, GpsService.enCola)
        // 35 m/s: brinco a 10 m/s, real si la velocidad (25 m/s) lo explica.
        s.onLocationChanged(fix(20, 1350.0, v = 10f))
        assertEquals(2, GpsService.enCola)
        s.onLocationChanged(fix(20, 1350.0, v = 25f))
        assertEquals(3, GpsService.enCola)
        // Parado: nada antes del intervalo, luego se repite el último punto con v 0.
        s.onLocationChanged(fix(25, 1355.0, v = 0f))
        assertEquals(3, GpsService.enCola)
        // 10 s after the last accepted fix, a point is added while still stopped.
        s.onLocationChanged(fix(30, 1358.0, v = 0f))
        assertEquals(4, GpsService.enCola)
        // En marcha, menos de la distancia mínima y del intervalo: nada.
        s.onLocationChanged(fix(32, 1356.0, v = 5f))
        assertEquals(4, GpsService.enCola)
        // This service has no credentials, so destroying it is how its queue reaches the file.
        s.onDestroy()
        val quieto = JSONArray(archivo.readText()).getJSONObject(3)
        // The stopped point keeps the last accepted position (1350 m), not the 1358 m reported,
        // but takes the new time and v 0.
        assertEquals(fix(0, 1350.0).latitude, quieto.getDouble("lat"), 1e-9)
        assertEquals(0.0, quieto.getDouble("v"), 0.0)
        assertEquals(T0 + 30_000, quieto.getLong("t"))
    }

    @Test fun respaldoDeRedSegunModo() {
        val s = creado()
        val red = { t: Int, m: Double -> fix(t, m, acc = 20f, v = null, prov = "network") }
        // maxima: la red nunca entra.
        s.onLocationChanged(red(0, 0.0))
        assertEquals(0, GpsService.enCola)
        GpsService.modo = "normal"
        // An accepted GPS fix, setting the time of the last real GPS reading.
        s.onLocationChanged(fix(0, 0.0))
        // normal: la red entra tras 20 s sin GPS.
        atrasar(s, "ultimoGpsReal", 19_000); s.onLocationChanged(red(10, 100.0))
        assertEquals(1, GpsService.enCola)
        atrasar(s, "ultimoGpsReal", 21_000); s.onLocationChanged(red(10, 100.0))
        assertEquals(2, GpsService.enCola)
        // alta: tras 60 s.
        GpsService.modo = "alta"
        // In alta, 59 s is still too soon; 61 s lets the network fix in.
        atrasar(s, "ultimoGpsReal", 59_000); s.onLocationChanged(red(20, 200.0))
        assertEquals(2, GpsService.enCola)
        atrasar(s, "ultimoGpsReal", 61_000); s.onLocationChanged(red(20, 200.0))
        assertEquals(3, GpsService.enCola)
    }
}
