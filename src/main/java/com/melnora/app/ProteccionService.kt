package com.melnora.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicio de protección del operador. Tiene tres tareas:
 *
 *  1. Mantener un aviso fijo en el teléfono (servicio en primer
 *     plano).
 *  2. Contar la secuencia de toques al botón (encendidos y apagados
 *     de pantalla) y abrir la emergencia al completarla.
 *  3. Guardar cada ubicación en una cola propia y entregarla al
 *     servidor en lotes; lo que no llega se queda en la cola.
 *
 * Mientras la emergencia está abierta entrega la cola cada pocos
 * segundos.
 */
class ProteccionService : Service() {

    companion object {
        @Volatile var corriendo = false
        @Volatile var enEmergencia = false
        @Volatile var ultimoToque = 0L
        /** Toques contados dentro de la ventana actual. */
        @Volatile var contados = 0
        /** Última vez que se intentó entregar la cola al servidor. */
        @Volatile var ultimoEnvio = 0L
        @Volatile var ultimoCodigo = 0
        /** Cuándo se disparó el botón en modo prueba. */
        @Volatile var pruebaOk = 0L
        @Volatile var prueba = false
        /** Motivo por el que no se pudo poner en primer plano, o null. */
        @Volatile var errorInicio: String? = null

        private const val CANAL = "proteccion"
        private const val AVISO = 3
        private const val CADA_MS = 5_000L
        /** Duración máxima de una emergencia. */
        private const val MAX_MS = 24L * 60L * 60L * 1000L
        /**
         * Same request code, action and target every time, so rescheduling replaces the pending
         * alarm instead of adding another.
         */
        private fun pi(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, 21, Intent(ctx, Arranque::class.java).setAction("com.melnora.app.VIGIA_SOS"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /**
         * El vigía: una alarma en 15 minutos hacia Arranque con la
         * acción VIGIA_SOS.
         */
        fun programarVigia(ctx: Context) {
            try {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Fires even in Doze; it is one-shot, so each later alarm needs another call here.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 15L * 60L * 1000L, pi(ctx))
            } catch (_: Exception) {}
        }

        /** Estado del servicio en JSON, para la pantalla. */
        fun estado(ctx: Context): String {
            // A count is shown only if the last press was under 6 s ago; otherwise the screen
            // shows 0.
            val vivo = System.currentTimeMillis() - ultimoToque < 6000
            return JSONObject()
                .put("llave", Ajustes.sosLlave(ctx).isNotEmpty())
                .put("corriendo", corriendo)
                .put("emergencia", enEmergencia)
                .put("toques", Ajustes.sosToques(ctx))
                .put("contados", if (vivo) contados else 0)
                .put("ultimoToque", ultimoToque)
                .put("pruebaOk", pruebaOk)
                .put("bateria", Bateria.sinRestriccion(ctx))
                .put("ubicacion", ctx.checkSelfPermission(
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                .put("error", errorInicio ?: "")
                .put("ultimoEnvio", ultimoEnvio)
                .put("ultimoCodigo", ultimoCodigo)
                .put("marca", Build.MANUFACTURER)
                .toString()
        }

        fun iniciar(ctx: Context) {
            // Without a key neither the service nor the alarm is started.
            if (Ajustes.sosLlave(ctx).isEmpty()) return
            try {
                val i = Intent(ctx, ProteccionService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (e: Exception) { /* el sistema puede negar el arranque */ }
            // Deja también la alarma del vigía.
            programarVigia(ctx)
        }

        /** Marca la emergencia y levanta el servicio. */
        fun activar(ctx: Context, origen: String) {
            if (Ajustes.sosLlave(ctx).isEmpty()) return
            // Only marks when not already active, so an existing mark is left as it is.
            if (!Ajustes.sosActiva(ctx)) Ajustes.marcarSos(ctx, true, origen)
            try {
                val i = Intent(ctx, ProteccionService::class.java).putExtra("sos", origen)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (e: Exception) {}
        }
    }

    private val hilo: ExecutorService = Executors.newSingleThreadExecutor()
    private val h = Handler(Looper.getMainLooper())
    private var receptor: BroadcastReceiver? = null
    private var wake: PowerManager.WakeLock? = null
    private var fused: FusedLocationProviderClient? = null
    private val toques = ArrayList<Long>()
    /** Cola de posiciones esperando entregarse. */
    private val cola = ArrayList<JSONObject>()
    @Volatile private var enviando = false
    /** Si la emergencia aún no abrió su caso en el servidor. */
    private var primera = true

    private val fusedCb = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            for (loc in r.locations) punto(loc)
        }
    }

    // =========================================================
    // CICLO DE VIDA
    // =========================================================
    override fun onCreate() {
        super.onCreate()
        crearCanal()
        // Cada encendido o apagado de pantalla cuenta como un toque.
        val bc = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.action != Intent.ACTION_SCREEN_ON && i.action != Intent.ACTION_SCREEN_OFF) return
                val ahora = System.currentTimeMillis()
                val n = Ajustes.sosToques(this@ProteccionService)
                // Window for a full sequence grows with the number of presses required: n=4 gives
                // 4000 ms, n=6 gives 4000+2*800 = 5600 ms, and any n below 4 still gets 4000 ms.
                val ventanaMs = 4000L + (n - 4).coerceAtLeast(0) * 800L
                synchronized(toques) {
                    toques.add(ahora)
                    // Presses older than the window are dropped, so only a quick series reaches n;
                    // a slow one keeps sliding forward.
                    toques.removeAll { ahora - it > ventanaMs }
                    contados = toques.size
                    ultimoToque = ahora
                    // Fires only once per emergency; clearing the list makes the next sequence
                    // count from zero.
                    if (toques.size >= n && !enEmergencia) {
                        toques.clear()
                        if (prueba) {
                            // Ensayo: prueba la vibración y NO avisa.
                            pruebaOk = ahora
                            // Two short pulses 350 ms apart tell a test press from a real one,
                            // which vibrates once in empezar.
                            vibrar(); h.postDelayed({ vibrar() }, 350)
                        } else {
                            Ajustes.marcarSos(this@ProteccionService, true, "boton")
                            empezar()
                        }
                    }
                }
            }
        }
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_SCREEN_OFF)
        }
        try {
            // On API 33 and later the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(bc, f, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(bc, f)
            receptor = bc
        } catch (e: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a key the service stops and is not restarted by the system.
        if (Ajustes.sosLlave(this).isEmpty()) { stopSelf(); return START_NOT_STICKY }
        try {
            val aviso = aviso()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, the location type is passed so location can be used while in
                // the foreground.
                startForeground(AVISO, aviso,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else startForeground(AVISO, aviso)
        } catch (e: Exception) {
            // Si no se puede poner en primer plano, deja el motivo
            // para la pantalla y se detiene.
            errorInicio = "No se pudo encender la protección: " +
                "${e.javaClass.simpleName}. Revise el permiso de ubicación."
            stopSelf(); return START_NOT_STICKY
        }
        errorInicio = null
        corriendo = true
        leerConfig()
        val origen = intent?.getStringExtra("sos")
        // After a sticky restart the intent is null, so the stored flag alone decides whether the
        // emergency resumes.
        if (origen != null || Ajustes.sosActiva(this)) empezar()
        return START_STICKY
    }

    /**
     * Modo emergencia. Este servicio pide sus propios puntos de alta
     * precisión y agrega a la cola el último punto reciente del GPS.
     */
    private fun empezar() {
        // empezar is reached from the button, from onStartCommand and from every restart; the
        // guard keeps it to one run per emergency.
        if (enEmergencia) return
        enEmergencia = true
        // A case already opened on the server (for example before a service restart) is not asked
        // to open again.
        primera = !Ajustes.sosAbierta(this)
        vibrar()

        // Que el CPU no duerma durante la emergencia.
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sve:sos").apply {
                // Not reference counted, so one release frees it however often empezar ran; the
                // MAX_MS timeout lets it expire on its own after 24 h.
                setReferenceCounted(false); acquire(MAX_MS)
            }
        } catch (e: Exception) {}

        // Ubicación por su cuenta, de alta precisión y cada 2s.
        try {
            val f = LocationServices.getFusedLocationProviderClient(this)
            val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L)
                .setMinUpdateIntervalMillis(1000L)
                .setWaitForAccurateLocation(false)
                .build()
            f.requestLocationUpdates(req, fusedCb, Looper.getMainLooper())
            fused = f
        } catch (e: Throwable) {}

        // El último punto del GPS, si tiene menos de 2 minutos,
        // entra a la cola primero.
        if (GpsService.ultT > 0 && System.currentTimeMillis() - GpsService.ultT < 120_000) {
            synchronized(cola) {
                cola.add(JSONObject().put("lat", GpsService.ultLat)
                    .put("lon", GpsService.ultLng).put("t", GpsService.ultT))
            }
        }
        // Removing first keeps a single tic loop running.
        h.removeCallbacks(tic); h.post(tic)
    }

    private val tic = object : Runnable {
        override fun run() {
            if (!enEmergencia) return
            // Tope: una emergencia dura como máximo MAX_MS.
            if (System.currentTimeMillis() - Ajustes.sosDesde(this@ProteccionService) > MAX_MS) {
                terminar(); return
            }
            enviar(); h.postDelayed(this, CADA_MS)
        }
    }

    // =========================================================
    // DATOS DEL SERVIDOR
    // =========================================================
    private fun leerConfig() {
        val codigo = Ajustes.sosCodigo(this); val bus = Ajustes.sosBus(this)
        val llave = Ajustes.sosLlave(this)
        if (codigo.isEmpty() || bus.isEmpty() || llave.isEmpty()) return
        hilo.execute {
            try {
                val conn = (URL("https://servidor.example/api/sos/$codigo/$bus")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000
                    setRequestProperty("Authorization", "Bearer $llave")
                }
                try {
                    if (conn.responseCode == 200) {
                        val t = conn.inputStream.bufferedReader().use { it.readText() }
                        // A reply without "toques" stores 4.
                        Ajustes.guardarToques(this, JSONObject(t).optInt("toques", 4))
                    }
                } finally { conn.disconnect() }
            } catch (e: Exception) {}
        }
    }

    // =========================================================
    // COLA DE POSICIONES
    // =========================================================
    private fun punto(l: Location) {
        if (!enEmergencia) return
        val o = JSONObject().put("lat", l.latitude).put("lon", l.longitude)
            .put("t", if (l.time > 0) l.time else System.currentTimeMillis())
        if (l.hasSpeed()) o.put("v", l.speed)
        if (l.hasAccuracy()) o.put("prec", l.accuracy)
        synchronized(cola) {
            cola.add(o)
            // Tope de 2000 puntos: se descarta lo más viejo.
            while (cola.size > 2000) cola.removeAt(0)
        }
    }

    /** Nivel de batería (0-100), o null si no se puede leer. */
    private fun bateria(): Int? {
        return try {
            val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Values outside 0..100 become null, and "bat" is then left out of the request.
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }
        } catch (e: Exception) { null }
    }

    private fun enviar() {
        // Sends run on a single thread and one may take over 25 s (10 s connect, 15 s read), so a
        // tick that finds one in progress skips instead of queueing another.
        if (enviando) return
        val codigo = Ajustes.sosCodigo(this); val bus = Ajustes.sosBus(this)
        val llave = Ajustes.sosLlave(this)
        if (codigo.isEmpty() || bus.isEmpty() || llave.isEmpty()) return
        val lote: List<JSONObject>
        // Takes at most the 300 oldest points, copied so the batch does not change while new
        // points are appended.
        synchronized(cola) { lote = cola.take(300) }
        // Captured before sending, so a reply is judged by what this request asked for even if
        // primera changes meanwhile.
        val abrir = primera
        enviando = true
        hilo.execute {
            var code = 0; var body = ""
            try {
                val conn = (URL("https://servidor.example/api/sos/$codigo/$bus")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 10000; readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $llave")
                }
                val b = JSONObject().put("abrir", abrir).put("origen", Ajustes.sosOrigen(this))
                    .put("pos", JSONArray(lote))
                bateria()?.let { b.put("bat", it) }
                try {
                    conn.outputStream.use { it.write(b.toString().toByteArray()) }
                    code = conn.responseCode
                    // Error replies are read from errorStream; any failure to read leaves the body
                    // empty.
                    body = try {
                        (if (code < 400) conn.inputStream else conn.errorStream)
                            ?.bufferedReader()?.use { it.readText() } ?: ""
                    } catch (e: Exception) { "" }
                } finally { conn.disconnect() }
                // Recorded for every reply, including errors, so estado shows the last attempt; -1
                // marks a send that threw.
                ultimoEnvio = System.currentTimeMillis(); ultimoCodigo = code
                if (code == 200) {
                    if (abrir) Ajustes.marcarAbierta(this)
                    // Toma los toques configurados en el servidor.
                    try { Ajustes.guardarToques(this, JSONObject(body).optInt("toques", Ajustes.sosToques(this))) }
                    catch (e: Exception) {}
                    primera = false
                    // Sólo se borra lo que SÍ llegó.
                    synchronized(cola) {
                        // Only the head is removed, matching the batch sent; points added during
                        // the send stay. minOf covers a queue that shrank or was cleared by
                        // terminar while the request was out.
                        val n = minOf(lote.size, cola.size)
                        repeat(n) { cola.removeAt(0) }
                    }
                    // The server can close the case; that is only read on sends that did not open
                    // it. A body that is not JSON reads as not closed.
                    val cerrada = !abrir && try { JSONObject(body).optBoolean("cerrada", false) } catch (e: Exception) { false }
                    if (cerrada) h.post { terminar() }
                } else if (code == 401) {
                    // Llave rechazada: se termina la emergencia.
                    h.post { terminar() }
                }
            } catch (e: Exception) { ultimoEnvio = System.currentTimeMillis(); ultimoCodigo = -1
            } finally { enviando = false }
        }
    }

    private fun terminar() {
        enEmergencia = false
        Ajustes.marcarSos(this, false)
        h.removeCallbacks(tic)
        try { fused?.removeLocationUpdates(fusedCb) } catch (e: Throwable) {}
        fused = null
        try { wake?.release() } catch (e: Exception) {}
        // Points left over are discarded so they are not sent with a later emergency.
        synchronized(cola) { cola.clear() }
    }

    private fun vibrar() {
        try {
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") v.vibrate(120)
        } catch (e: Exception) {}
    }

    private fun crearCanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            NotificationChannel(CANAL, "SVE activo", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Aviso fijo y silencioso para que SVE siga funcionando"
                setShowBadge(false); setSound(null, null)
            }.also { nm.createNotificationChannel(it) }
        }
    }

    private fun aviso(): Notification {
        val pi = PendingIntent.getActivity(this, AVISO,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CANAL)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setSmallIcon(R.drawable.ic_bus)
            .setContentTitle("SVE activo")
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(pi).build()
    }

    override fun onBind(i: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stops the loop, the location updates and the wake lock even if terminar never ran.
        corriendo = false; h.removeCallbacks(tic)
        try { receptor?.let { unregisterReceiver(it) } } catch (e: Exception) {}
        try { fused?.removeLocationUpdates(fusedCb) } catch (e: Throwable) {}
        try { wake?.release() } catch (e: Exception) {}
        enEmergencia = false
        hilo.shutdown()
        super.onDestroy()
    }
}
