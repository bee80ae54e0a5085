package com.melnora.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicio en primer plano que toma la ubicación del bus (Fused o, si no
 * hay, el LocationManager de Android), la guarda en una cola persistente y
 * la manda por lotes al servidor. También pone los avisos de la ruta
 * (ding-dong, voz y notificaciones) que vienen en la respuesta.
 */
class GpsService : Service(), LocationListener {

    companion object {
        private const val RECORDAR = 2
        private const val AVISO = 1
        private const val CANAL = "gps"
        private const val CANAL_AVISOS = "avisos_ruta_sve2"
        private const val CANAL_RECORDAR = "recordatorios"
        /** Si el servicio está corriendo. */
        @Volatile var activo = false
        /** Puntos guardados esperando mandarse. */
        @Volatile var enCola = 0
        /** Por qué no se está mandando, o null si todo va bien. */
        @Volatile var error: String? = null
            set(v) { field = v; errorEn = if (v != null) System.currentTimeMillis() else 0L }
        @Volatile var errorEn = 0L
        /** Modo de precisión: maxima, alta o normal. */
        @Volatile var modo = "maxima"

        /** Distancia mínima entre puntos (metros). */
        @Volatile var distanciaM = 10f
        /** Intervalo máximo entre puntos guardados (ms). */
        @Volatile var intervaloMs = 10_000L
        /** Precisión aceptada por lectura (metros). */
        @Volatile var precisionM = 25f
        @Volatile var ultimaPrec = -1f

        @Volatile var ultLat = 0.0
        @Volatile var ultLng = 0.0
        @Volatile var ultT = 0L
        /** Cuándo se mandó el último lote. */
        @Volatile var ultimoEnvio = 0L
        /** Cuándo se aceptó la última lectura. */
        @Volatile var ultimoFix = 0L

        /** Última ubicación de GPS de los últimos 30 s en JSON; "" si no hay. */
        fun ultimaUbicacion(): String {
            // A fix older than 30 s is reported as "".
            if (ultT == 0L || System.currentTimeMillis() - ultT > 30_000L) return ""
            return JSONObject().put("lat", ultLat).put("lng", ultLng)
                .put("prec", Math.round(ultimaPrec)).put("t", ultT).toString()
        }

        fun estado(): String {
            val o = JSONObject().put("activo", activo)
                .put("ultimoEnvio", ultimoEnvio).put("ultimoFix", ultimoFix)
                .put("enCola", enCola).put("modo", modo)
            if (ultimaPrec >= 0f) o.put("prec", Math.round(ultimaPrec))
            // Un error viejo (10 min o más) con el servicio apagado ya no se muestra.
            var err = error
            // errorEn is set by the error setter. A stale error is hidden only while the service
            // is off.
            if (err != null && !activo && System.currentTimeMillis() - errorEn >= 10 * 60_000L) err = null
            if (err != null) o.put("error", err)
            return o.toString()
        }

        fun iniciar(ctx: Context, codigo: String, bus: String, token: String) {
            // Settings are saved before starting the service, which reads Ajustes in onCreate and
            // onStartCommand.
            Ajustes.guardarGps(ctx, codigo, bus, token)
            Vigia.programar(ctx)
            val i = Intent(ctx, GpsService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        fun detener(ctx: Context) {
            Ajustes.apagarGps(ctx)
            Vigia.cancelar(ctx)
            ctx.stopService(Intent(ctx, GpsService::class.java))
        }
    }

    private var lm: LocationManager? = null
    private var fused: FusedLocationProviderClient? = null
    private val fusedCb = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            for (l in r.locations) onLocationChanged(l)
        }
    }
    private val hilo: ExecutorService = Executors.newSingleThreadExecutor()
    private val h = Handler(Looper.getMainLooper())
    private var wake: PowerManager.WakeLock? = null
    private val cola = ArrayList<JSONObject>()
    @Volatile private var enviando = false
    private var ultimoAceptado = 0L // cuándo se aceptó el último punto
    private var ultimoReinicio = 0L
    private var ultimaRed: Location? = null // última ubicación de la red (respaldo)
    // Hora del equipo (System.currentTimeMillis) del último fix de GPS real.
    private var ultimoGpsReal = 0L
    private var tts: TextToSpeech? = null
    private var ttsListo = false
    private var pendienteVoz: String? = null

    /** Audio de guía de navegación para la voz y el ding-dong. */
    private val audioAviso: AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    private var saltosSeguidos = 0

    /** Cuenta de tics (cada 3 s). */
    private var ticks = 0

    override fun onCreate() {
        super.onCreate()
        crearCanal()
        cargarCola() // recupera los puntos que quedaron guardados
        usarConfig(Ajustes.gpsModo(this), Ajustes.gpsDistancia(this), Ajustes.gpsIntervalo(this), Ajustes.gpsPrecision(this))
    }

    private fun usarConfig(m: String, dist: Int, seg: Int, prec: Int) {
        // Out-of-range values are clamped, not rejected. seg = 0 gives 1000 ms, seg = 300 gives
        // 120000 ms, and dist = 500 gives 100 m. An unknown mode falls back to "maxima".
        modo = if (m in listOf("maxima", "alta", "normal")) m else "maxima"
        distanciaM = dist.coerceIn(1, 100).toFloat()
        intervaloMs = seg.coerceIn(1, 120) * 1000L
        precisionM = prec.coerceIn(5, 200).toFloat()
    }

    private val tic = object : Runnable {
        override fun run() {
            latido()
            enviar()
            ticks++
            // Guarda la cola en disco cada 30 s (10 tics de 3 s).
            // Con la cola vacía, guardarCola borra el archivo que quedó de antes.
            if (ticks % 10 == 0) {
                // execute() throws once hilo is shut down; the save is then skipped.
                try { hilo.execute { guardarCola() } } catch (_: Exception) {}
            }
            actualizarAviso()
            h.postDelayed(this, 3000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Si el GPS está apagado en los ajustes, no se prende nada.
        if (!Ajustes.gpsEncendido(this)) { stopSelf(); return START_NOT_STICKY }
        try {
            textoAviso = "Buscando señal de GPS…"
            val n = aviso(textoAviso)
            // This must come soon after startForegroundService. From API 29 the location type is
            // passed as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(AVISO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(AVISO, n)
        } catch (e: Exception) {
            error = "No se pudo encender el GPS. Abra la app SVE."
            stopSelf(); return START_NOT_STICKY
        }
        // onStartCommand runs on every start request. The guard keeps a second wake lock, location
        // request and tic from being added.
        if (!activo) empezar()
        return START_STICKY
    }

    private fun empezar() {
        activo = true
        error = null
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sve:gps").apply {
                // Without reference counting a single release() frees it. The timeout frees it
                // after 8 h regardless.
                setReferenceCounted(false); acquire(8 * 60 * 60 * 1000L) // tope de 8h
            }
        } catch (e: Exception) {}
        pedirUbicacion()
        // Removing first ensures only one tic loop runs.
        h.removeCallbacks(tic); h.post(tic) // el reloj (3s): enviar + letrero
    }

    /** Pide la ubicación (la llaman el arranque y el latido). */
    private fun pedirUbicacion() {
        // Fused a 1 s sin esperar un fix preciso; si falla, se usa el
        // LocationManager de Android con GPS y red.
        try {
            val f = LocationServices.getFusedLocationProviderClient(this)
            val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                .setMinUpdateIntervalMillis(1000).setWaitForAccurateLocation(false).build()
            f.requestLocationUpdates(req, fusedCb, Looper.getMainLooper())
            fused = f
        } catch (e: SecurityException) {
            error = "SVE no tiene permiso de ubicación."
        } catch (t: Throwable) { // sin GMS: LocationManager de Android
            fused = null
            val m = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm = m
            // The minimum distance is 0 on purpose: all filtering happens in onLocationChanged.
            try { m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper()) }
            catch (e: SecurityException) { error = "SVE no tiene permiso de ubicación." }
            catch (e: Exception) {}
            try { m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0f, this, Looper.getMainLooper()) }
            catch (e: Exception) {}
        }
    }

    /** Suelta la ubicación de donde se pidió (Fused o LocationManager). */
    private fun soltarUbicacion() {
        try { fused?.removeLocationUpdates(fusedCb) } catch (t: Throwable) {}
        try { lm?.removeUpdates(this) } catch (e: Exception) {}
    }

    override fun onLocationChanged(l: Location) {
        val now = System.currentTimeMillis()
        // Fused results are treated like real GPS. They update ultLat/ultLng and reset the network
        // fallback timer.
        val desdeGps = (l.provider == LocationManager.GPS_PROVIDER || l.provider == "fused")
        // La red se guarda como respaldo; en modo maxima no se usa y en los
        // otros solo entra si el GPS lleva un rato sin dar nada.
        if (!desdeGps) {
            ultimaRed = Location(l)
            if (modo == "maxima") return
            val timeoutRed = if (modo == "alta") 60_000L else 20_000L
            // In "alta" a network reading is used only after 60 s without GPS; in "normal", after
            // 20 s. ultimoGpsReal starts at 0, so before the first GPS fix a network reading goes
            // straight through.
            if (now - ultimoGpsReal < timeoutRed) return
        } else {
            ultimoGpsReal = now
            if (l.hasAccuracy()) ultimaPrec = l.accuracy
            ultLat = l.latitude; ultLng = l.longitude; ultT = now
        }
        // Lecturas imprecisas se descartan, salvo si hace rato que no se acepta ninguna.
        val acc = if (l.hasAccuracy()) l.accuracy else 999f
        val edad = now - ultimoAceptado
        // Normally a reading needs acc <= precisionM. After 10 s with nothing accepted, up to 75 m
        // passes; after 30 s, up to 100 m. With precisionM = 25, a 60 m reading 12 s after the
        // last accepted point is kept. A reading with no accuracy counts as 999 m and never
        // passes.
        if (acc > precisionM &&
            !(edad > 10000 && acc <= 75f) && !(edad > 30000 && acc <= 100f)) return
        val prev = ultimoGuardado
        if (prev != null) {
            // Brincos imposibles se descartan (hasta 5 seguidos), salvo si la
            // velocidad reportada los explica.
            val d = l.distanceTo(prev)
            // dt uses the fix times (Location.time), not the time of arrival. The interval checks
            // below use them too.
            val dt = (l.time - prev.time) / 1000.0
            val v = if (l.hasSpeed()) l.speed.toDouble() else -1.0
            // A long jump still counts as real when the reported speed is at least 8 m/s and the
            // implied speed stays within max(1.5·v, v+12). At v = 10 m/s the limit is 22 m/s, and
            // at v = 20 m/s it is 32 m/s.
            val brincoReal = v >= 8.0 && (d / dt) <= maxOf(v * 1.5, v + 12.0)
            // A reading is dropped as a jump only when all of these hold: the fixes are 0.5 to 120
            // s apart, they are over 50 m apart, the implied speed is above 30 m/s (108 km/h), and
            // the speed doesn't explain it. After 5 drops in a row the next reading is accepted,
            // so a real relocation can't stall the track forever.
            if (dt > 0.5 && dt < 120 && d > 50f && d / dt > 30.0 && !brincoReal
                && saltosSeguidos < 5) {
                saltosSeguidos++; return
            }
            saltosSeguidos = 0
            // Parado: se repite el último punto con velocidad 0, a lo mucho uno por intervalo.
            if ((!l.hasSpeed() || l.speed < 1.0f) && d < maxOf(15f, acc)) {
                if (l.time - prev.time >= intervaloMs) {
                    val quieto = Location(prev); quieto.time = l.time; quieto.speed = 0f; quieto.accuracy = acc
                    agregar(quieto, l); return
                }
                ultimoFix = now
                ultimoAceptado = now
                return
            }
            // En movimiento: se guarda si se movió la distancia mínima o pasó el intervalo.
            if (d < distanciaM && l.time - prev.time < intervaloMs) {
                ultimoFix = now
                ultimoAceptado = now
                return
            }
        }
        agregar(l, l)
    }

    private var ultimoGuardado: Location? = null

    /**
     * Mete el punto en la cola. [punto] es lo que se guarda; la altitud y
     * la precisión salen de la lectura real [l].
     */
    private fun agregar(punto: Location, l: Location) {
        val now = System.currentTimeMillis()
        // ultimoGuardado holds the stored point, not the raw reading. Later jump and distance
        // checks compare against what was actually queued.
        ultimoFix = now; ultimoAceptado = now; ultimoGuardado = Location(punto)
        val p = JSONObject()
        p.put("lat", punto.latitude)
        p.put("lon", punto.longitude)
        // A fix without a time takes the current time.
        p.put("t", if (punto.time > 0) punto.time else now)
        if (punto.hasSpeed()) p.put("v", punto.speed.toDouble())
        if (punto.hasBearing()) p.put("rumbo", punto.bearing.toDouble())
        if (l.hasAltitude()) p.put("alt", l.altitude)
        if (l.hasAccuracy()) p.put("prec", l.accuracy.toDouble())
        val b = bateria(); if (b != null) p.put("bat", b)
        synchronized(cola) {
            cola.add(p)
            // The oldest points go first once the queue passes 20000.
            while (cola.size > 20000) cola.removeAt(0) // a lo mucho 20000 puntos
            enCola = cola.size
        }
        enviar()
    }

    /**
     * Cada tic (3 s): si el GPS lleva 2 min sin dar nada se vuelve a pedir
     * la ubicación; si pasan 45 s sin punto aceptado, se agrega uno de la
     * red o se repite el último si el bus está parado.
     */
    private fun latido() {
        if (!activo) return
        val now = System.currentTimeMillis()
        // Location updates are re-requested when GPS has been silent for 2 min, at most once every
        // 2 min.
        if (now - ultimoGpsReal > 120_000 && now - ultimoReinicio > 120_000) {
            ultimoReinicio = now
            soltarUbicacion(); pedirUbicacion()
        }
        // After 45 s with no accepted point, one synthetic point is queued per tic until something
        // is accepted again.
        if (now - ultimoAceptado < 45_000) return
        val red = ultimaRed
        val gr = ultimoGuardado
        // A network fix counts only if it is under 60 s old and has accuracy of 150 m or better,
        // or no accuracy at all.
        if (red != null && now - red.time < 60_000 && (!red.hasAccuracy() || red.accuracy <= 150f)) {
            // Si la red cae cerca del último punto, se repite ese punto parado;
            // si no, se usa la ubicación de la red.
            if (gr != null && red.distanceTo(gr) < maxOf(60f, red.accuracy)) {
                val p = Location(gr); p.time = now; p.speed = 0f
                agregar(p, gr)
            } else {
                val p = Location(red); p.time = now
                agregar(p, red)
            }
        } else if (gr != null && (!gr.hasSpeed() || gr.speed < 1.5f) && now - ultimoGpsReal < 15 * 60_000) {
            // Sin red buena pero el bus estaba parado: se repite el último punto.
            val p = Location(gr); p.time = now; p.speed = 0f
            agregar(p, gr)
        }
    }

    private fun bateria(): Int? = try {
        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val v = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        if (v in 0..100) v else null
    } catch (e: Exception) { null }

    private fun enviar() {
        // Only one request is in flight at a time. The flag is set here before handing off to hilo
        // and cleared in its finally block.
        if (enviando) return
        val lote: List<JSONObject>
        synchronized(cola) {
            if (cola.isEmpty()) return
            // take() copies the oldest points. New points are appended at the end while the
            // request runs, so removing from the front by count afterwards removes only sent
            // points.
            lote = cola.take(300) // lotes de hasta 300 puntos
        }
        val codigo = Ajustes.gpsCodigo(this)
        val bus = Ajustes.gpsBus(this)
        val token = Ajustes.token(this)
        if (codigo.isEmpty() || bus.isEmpty() || token.isEmpty()) return
        enviando = true
        hilo.execute {
            // enviando vuelve a false pase lo que pase
            try {
            try {
                val url = URL("https://rutas.example/api/piloto/$codigo/$bus/pos")
                val c = url.openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.connectTimeout = 10000
                c.readTimeout = 20000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Authorization", "Bearer $token")
                val cuerpo = JSONObject().put("pos", JSONArray(lote)).toString()
                val code: Int
                var resp = ""
                try {
                    c.outputStream.use { it.write(cuerpo.toByteArray()) }
                    code = c.responseCode
                    try {
                        val fh = if (code < 400) c.inputStream else c.errorStream
                        if (fh != null) resp = fh.bufferedReader().use { it.readText() }
                    } catch (e: Exception) {}
                } finally { c.disconnect() }

                when (code) {
                    200 -> {
                        // The server may confirm fewer points than were sent. Without "procesados"
                        // the whole batch counts as done. The removal is capped at cola.size
                        // because a 400/404/423 path or the 20000 cap may have shrunk the queue
                        // meanwhile.
                        val procesados = try { JSONObject(resp).optInt("procesados", lote.size) } catch (e: Exception) { lote.size }
                        synchronized(cola) {
                            val quitar = minOf(procesados, cola.size)
                            for (i in 0 until quitar) cola.removeAt(0)
                            enCola = cola.size
                        }
                        ultimoEnvio = System.currentTimeMillis()
                        error = null
                        // El servidor pide apagar el GPS cuando ya no queda nada por mandar.
                        val apagar = try { JSONObject(resp).optBoolean("apagar") } catch (e: Exception) { false }
                        // Shutdown is honoured only once the queue is empty, so pending points are
                        // not left behind. It is posted to the main thread because it stops the
                        // service.
                        if (apagar && enCola == 0) h.post { detener(this) }
                        // Recordatorio de terminar la ruta.
                        try {
                            val rec = JSONObject(resp).optString("recordatorio").takeIf { it.isNotEmpty() }
                            if (rec != null) h.post { recordar(rec) }
                        } catch (e: Exception) {}
                        // Aviso de fin de ruta.
                        try {
                            val fin = JSONObject(resp).optString("fin").takeIf { it.isNotEmpty() }
                            if (fin != null) h.post { FinRuta.avisar(this, CANAL_RECORDAR, fin) }
                        } catch (e: Exception) {}
                        // Toques para el SOS.
                        try {
                            val toques = JSONObject(resp).optInt("sosToques", 0)
                            // Only 3 to 7 taps are stored; other values are ignored.
                            if (toques in 3..7) Ajustes.guardarToques(this, toques)
                        } catch (e: Exception) {}
                        // Avisos de la ruta.
                        try {
                            val avisos = JSONObject(resp).optJSONArray("avisos")
                                ?.let { a -> (0 until a.length()).map { a.optString(it) } }
                                ?.filter { it.isNotEmpty() }
                            if (!avisos.isNullOrEmpty()) h.post { avisarRuta(avisos) }
                        } catch (e: Exception) {}
                        // Preguntas de subida/bajada.
                        try {
                            val preg = JSONObject(resp).optJSONArray("preguntas")
                                ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                            if (preg != null) h.post { preguntas(preg) }
                        } catch (e: Exception) {}
                        // Exceso de velocidad.
                        try {
                            val vel = JSONObject(resp).optJSONObject("velocidad")
                            if (vel != null && vel.optBoolean("hablar")) {
                                val kmh = vel.optInt("kmh"); val lim = vel.optInt("limite")
                                h.post { avisarVelocidad(kmh, lim) }
                            }
                        } catch (e: Exception) {}
                        // Configuración del GPS que manda el servidor.
                        try {
                            val g = JSONObject(resp).optJSONObject("gps")
                            if (g != null) {
                                // Missing keys keep the current values. usarConfig clamps the
                                // result before use.
                                val m = g.optString("precision", modo)
                                val dist = g.optInt("distancia", distanciaM.toInt())
                                val interv = g.optInt("intervalo", (intervaloMs / 1000).toInt())
                                val prec = g.optInt("precisionM", precisionM.toInt())
                                usarConfig(m, dist, interv, prec)
                                Ajustes.guardarConfigGps(this, modo, dist, interv, prec)
                            }
                        } catch (e: Exception) {}
                    }
                    // 401 stops the service but keeps the queue on disk. 423 drops it and stops.
                    // 400/404 drop it but keep running. Any other code keeps the points for the
                    // next tic.
                    401 -> { error = "La sesión del piloto venció. Abra SVE y ponga su PIN."; h.post { Ajustes.apagarGps(this); stopSelf() } }
                    423 -> { error = mensaje(resp) ?: "El servicio SVE está suspendido. Comuníquese con su administración."; synchronized(cola) { cola.clear(); enCola = 0 }; h.post { Ajustes.apagarGps(this); stopSelf() } }
                    400, 404 -> { error = mensaje(resp) ?: "SVE no aceptó la ubicación de este bus."; synchronized(cola) { cola.clear(); enCola = 0 } }
                    else -> error = "SVE no responde. Los puntos se guardan y se mandan después."
                }
            } catch (e: Exception) {
                error = "Sin internet. Los puntos se guardan y se mandan después."
            }
            } finally {
                enviando = false
            }
        }
    }

    private fun mensaje(resp: String): String? = try { JSONObject(resp).optString("error").takeIf { it.isNotEmpty() } } catch (e: Exception) { null }

    private fun crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "GPS de la ruta", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Aviso fijo mientras SVE manda la ubicación del bus"
                setShowBadge(false)
            }
        )
        // Se borra el canal viejo de los avisos de la ruta.
        try { nm.deleteNotificationChannel("avisos_ruta_sve") } catch (e: Exception) {}
        // Los avisos de la ruta no suenan: el ding-dong y la voz los pone la app.
        nm.createNotificationChannel(
            NotificationChannel(CANAL_AVISOS, "Avisos de la ruta", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "No viaja, sí viaja, dirección temporal y exceso de velocidad (el ding-dong y la voz los pone la app)"
                // The channel is silent: the app plays the ding-dong and the voice itself.
                setSound(null, null)
                enableVibration(true)
            }
        )
        // Los recordatorios sí suenan y vibran.
        nm.createNotificationChannel(
            NotificationChannel(CANAL_RECORDAR, "Recordatorios de la ruta", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Aviso con sonido cuando la ruta lleva demasiado tiempo sin terminar"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 400, 150, 400, 150, 400)
            }
        )
    }

    /** Aviso fijo del servicio en primer plano; al tocarlo abre la app. */
    private fun aviso(texto: String): Notification {
        // Request code 0 here and 1 in recordar keep the two PendingIntents separate.
        val abrir = PendingIntent.getActivity(
            this, 0, Intent(this, PilotoActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CANAL)
                else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setSmallIcon(R.drawable.ic_bus)
            .setContentTitle("SVE · Bus ${Ajustes.gpsBus(this)}")
            .setContentText(texto)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(abrir)
            .build()
    }

    /**
     * Recordatorio de terminar la ruta por el canal CANAL_RECORDAR (con
     * sonido y vibración); al tocarlo abre la app.
     */
    private fun recordar(texto: String) {
        try {
            val abrir = PendingIntent.getActivity(
                this, 1, Intent(this, PilotoActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CANAL_RECORDAR)
                    else @Suppress("DEPRECATION") Notification.Builder(this)
            // Before O there are no channels, so priority and defaults are set on the notification
            // itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION") b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
            }
            val n = b.setSmallIcon(R.drawable.ic_bus)
                .setContentTitle("¿Ya terminó la ruta? · Bus ${Ajustes.gpsBus(this)}")
                .setContentText(texto)
                .setStyle(Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(abrir)
                .build()
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id means each new reminder replaces the previous one.
            nm.notify(RECORDAR, n) // id fijo: uno solo, no se apilan
        } catch (e: Exception) {}
    }

    // ===== Avisos de la ruta: ding-dong, voz y notificación =====

    private fun avisarRuta(textos: List<String>) {
        dingDong()
        // The 1.7 s delay lets the ding-dong play before the voice starts.
        h.postDelayed({ decir(textos.joinToString(" ")) }, 1700)
        // The id falls between 6 and 1005, clear of the fixed ids 1, 2 and 4 used in this class.
        // Two route notices in the same millisecond remainder replace each other.
        AvisoRuta.informar(this, CANAL_AVISOS, (System.currentTimeMillis() % 1000).toInt() + 6,
            "Aviso de la ruta · Bus ${Ajustes.gpsBus(this)}",
            textos.joinToString("\n"))
    }

    /**
     * Preguntas de subida/bajada ("¿Ya subió/bajó ...?"): cada una se avisa
     * una sola vez; las que ya no vienen se quitan.
     */
    private val preguntasVistas = mutableSetOf<String>()
    private fun preguntas(l: List<JSONObject>) {
        // A question that no longer comes from the server has its notification removed and is
        // forgotten. If it comes back later, it is announced again.
        val vigentes = l.map { it.optString("id") }.filter { it.isNotEmpty() }.toSet()
        for (id in preguntasVistas.filter { it !in vigentes }) { AvisoRuta.quitar(this, AvisoRuta.idPregunta(id)); preguntasVistas.remove(id) }
        // Questions without an id are never shown.
        val nuevas = l.filter { it.optString("id").isNotEmpty() && it.optString("id") !in preguntasVistas }
        if (nuevas.isEmpty()) return
        // La voz dice las mismas preguntas que las notificaciones.
        val anuncio = ArrayList<String>()
        for (p in nuevas) {
            val id = p.optString("id"); preguntasVistas.add(id)
            val aSubir = p.optString("turno") != "regreso"
            val pregunta = p.optString("titulo").ifEmpty { "¿Ya ${if (aSubir) "subió" else "bajó"} ${p.optString("nombre")}?" }
            anuncio.add(pregunta)
            AvisoRuta.preguntar(this, CANAL_AVISOS, id, pregunta, p.optString("motivo"), aSubir)
        }
        dingDong()
        h.postDelayed({ decir(anuncio.joinToString(" ")) }, 1700)
    }

    /** Avisa por voz y notificación que el bus va sobre el límite de velocidad. */
    private fun avisarVelocidad(kmh: Int, limite: Int) {
        notificarVelocidad(kmh, limite)
        val frase = "Reduzca la velocidad. Va a $kmh kilómetros por hora. El límite es $limite."
        dingDong()
        h.postDelayed({ decir(frase) }, 1700)
    }

    private fun decir(frase: String) {
        if (tts == null) {
            pendienteVoz = frase
            tts = TextToSpeech(this) { st ->
                if (st == TextToSpeech.SUCCESS) {
                    ttsListo = true
                    try { tts?.setLanguage(Locale("es", "US")) } catch (e: Exception) {}
                    pendienteVoz?.let { hablar(it) }; pendienteVoz = null
                }
            }
        } else {
            // While the engine is starting, only the latest phrase is kept; earlier ones are
            // replaced.
            if (ttsListo) hablar(frase) else pendienteVoz = frase
        }
    }

    private fun notificarVelocidad(kmh: Int, limite: Int) {
        AvisoRuta.informar(this, CANAL_AVISOS, AvisoRuta.VELOCIDAD,
            "Reduzca la velocidad · maneje con precaución",
            "Va a $kmh km/h. El límite es $limite km/h.")
    }

    /** Ding-dong con MediaPlayer, con los mismos atributos de audio que la voz. */
    private fun dingDong() {
        try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(audioAviso)
            mp.setDataSource(this, Uri.parse("android.resource://$packageName/${R.raw.aviso_ruta}"))
            // The player releases itself after playing. If prepare fails, nothing plays.
            mp.setOnCompletionListener { try { it.release() } catch (e: Exception) {} }
            mp.prepare(); mp.start()
        } catch (e: Exception) {}
    }

    private fun hablar(frase: String) {
        try { tts?.setAudioAttributes(audioAviso) } catch (e: Exception) {}
        // QUEUE_ADD lets phrases play one after another instead of cutting each other off. The
        // utterance id is made unique by the current time.
        try { tts?.speak(frase, TextToSpeech.QUEUE_ADD, null, "sve" + System.currentTimeMillis()) } catch (e: Exception) {}
    }

    private var textoAviso = ""
    /** Actualiza el texto del aviso fijo si cambió. */
    private fun actualizarAviso() {
        val ult = ultimoEnvio
        val segEnvio = if (ult > 0) (System.currentTimeMillis() - ult) / 1000 else -1L
        val err = error
        val t = when {
            err != null -> err
            ultimoFix == 0L -> "Buscando señal de GPS…"
            // "Enviando" shows only if a batch went out within the last 60 s.
            ult > 0 && segEnvio in 0..60 -> "Enviando la ubicación del bus"
            else -> "Esperando para enviar la ubicación…"
        }
        // The notification is re-posted only when the text changes, not on every 3 s tic.
        if (t == textoAviso) return
        textoAviso = t
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(AVISO, aviso(t))
        } catch (e: Exception) {}
    }

    // ----- Cola persistente (sobrevive cierres y reinicios) -----

    private fun archivoCola() = File(filesDir, "cola.json")

    private fun cargarCola() {
        try {
            val f = archivoCola(); if (!f.exists()) return
            val arr = JSONArray(f.readText())
            synchronized(cola) {
                for (i in 0 until arr.length()) cola.add(arr.getJSONObject(i))
                enCola = cola.size
            }
            // The file stays after loading, so the points survive another kill. The tic (every
            // 30 s) and onDestroy rewrite it, or delete it once the queue is empty.
        } catch (e: Exception) {}
    }

    private fun guardarCola() {
        try {
            // The snapshot is taken under the lock and written to disk outside it.
            val arr = synchronized(cola) { JSONArray(cola) }
            // An empty queue deletes the file, so old points are not reloaded on the next start.
            if (arr.length() > 0) archivoCola().writeText(arr.toString())
            else archivoCola().delete()
        } catch (e: Exception) {}
    }

    override fun onDestroy() {
        activo = false
        try { tts?.shutdown() } catch (e: Exception) {}
        tts = null
        h.removeCallbacks(tic)
        soltarUbicacion()
        try { wake?.release() } catch (e: Exception) {}
        // The queue is saved on the main thread before hilo shuts down.
        guardarCola() // lo pendiente queda guardado para el próximo arranque
        hilo.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @Deprecated("Solo para Android viejos")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
