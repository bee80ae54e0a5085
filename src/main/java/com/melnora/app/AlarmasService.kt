/*
 * A foreground service that, while an alarm key is stored, polls the alarm endpoint every ten
 * seconds and raises a Sirena notification for each alarm id it has not seen. A main-thread
 * Handler drives the loop: tic runs revisar and posts itself again, while the request runs on a
 * single worker thread. The set of seen ids lives only in memory, so a new instance treats every
 * alarm it receives as new. A 401 reply stops the service, and onDestroy ends the loop and the
 * worker.
 */
package com.melnora.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Alarmas del encargado y del transportista: con la llave de alarmas
 * pregunta al servidor cada 10 s y suena la sirena por cada alarma nueva.
 */
class AlarmasService : Service() {

    companion object {
        private const val CANAL = "alarmas"
        /**
         * Id of the fixed foreground notice, also used as the request code of its PendingIntent.
         */
        private const val AVISO = 5
        private const val CADA_MS = 10_000L

        /**
         * On Android O and later it starts as a foreground service, so onStartCommand must call
         * startForeground promptly.
         */
        fun iniciar(ctx: Context) {
            // Sin llave no hay nada que vigilar.
            if (Ajustes.alarmasLlave(ctx).isEmpty()) return
            try {
                val i = Intent(ctx, AlarmasService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (e: Exception) { /* el sistema puede negar el arranque */ }
        }
    }

    /**
     * Only this worker touches vistas, so access to the set is serialized without locks.
     */
    private val hilo: ExecutorService = Executors.newSingleThreadExecutor()
    private val h = Handler(Looper.getMainLooper())
    /** Alarmas que ya sonaron. */
    private val vistas = mutableSetOf<String>()
    /**
     * Set on the main thread before the request is queued and cleared by the worker in finally. A
     * tick that arrives while a slow request is still running (up to 10 s to connect plus 10 s to
     * read) is skipped, not queued.
     */
    @Volatile private var pidiendo = false

    private val tic = object : Runnable {
        override fun run() { revisar(); h.postDelayed(this, CADA_MS) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The key is checked here as well as in iniciar because the system can restart this sticky
        // service without going through iniciar.
        if (Ajustes.alarmasLlave(this).isEmpty()) { stopSelf(); return START_NOT_STICKY }
        try {
            crearCanal()
            // From Android Q on the service declares the data sync type. If startForeground
            // throws, the service stops instead of running without its notice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(AVISO, aviso(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(AVISO, aviso())
        } catch (e: Exception) { stopSelf(); return START_NOT_STICKY }
        // Un solo reloj aunque lo arranquen varias veces.
        h.removeCallbacks(tic); h.post(tic)
        return START_STICKY
    }

    private fun revisar() {
        if (pidiendo) return
        // The key is read again on every poll, so a new key saved in Ajustes is used from the next
        // tick on.
        val llave = Ajustes.alarmasLlave(this)
        pidiendo = true
        hilo.execute {
            try {
                val c = (URL("https://servidor.example/api/alarmas").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000
                    setRequestProperty("Authorization", "Bearer $llave")
                }
                try {
                    // Status codes other than 200 and 401 are ignored, and the next tick simply
                    // tries again.
                    val code = c.responseCode
                    if (code == 200) {
                        // A reply without an alarmas array counts as zero alarms.
                        val lista = JSONObject(c.inputStream.bufferedReader().use { it.readText() }).optJSONArray("alarmas")
                        for (i in 0 until (lista?.length() ?: 0)) {
                            val a = lista!!.optJSONObject(i) ?: continue
                            // Example for the notification id: a hash code whose low 12 bits are
                            // 0x123 gives 20000 + 291 = 20291. The mask keeps ids within
                            // 20000..24095 and makes negative hash codes non-negative, and Sirena
                            // is called on the main thread.
                            val id = a.optString("id")
                            // Cada alarma suena una sola vez.
                            if (id.isEmpty() || !vistas.add(id)) continue
                            // Ids desde 20000, aparte de los avisos y preguntas de la ruta.
                            h.post { Sirena.sonar(this, 20000 + (id.hashCode() and 0xfff), a.optString("titulo"), a.optString("texto")) }
                        }
                    } else if (code == 401) h.post { stopSelf() } // llave rechazada
                } finally { c.disconnect() }
            } catch (e: Exception) {
            } finally { pidiendo = false }
        }
    }

    /**
     * Minimum importance and no sound keep the permanent notice quiet; the alarms themselves use
     * Sirena's channel.
     */
    private fun crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        NotificationChannel(CANAL, "Alarmas activas", NotificationManager.IMPORTANCE_MIN).apply {
            description = "Aviso fijo y silencioso mientras SVE espera alarmas"
            setShowBadge(false); setSound(null, null)
        }.also { (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(it) }
    }

    private fun aviso(): Notification {
        // Tapping the permanent notice opens MainActivity.
        val pi = PendingIntent.getActivity(this, AVISO, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CANAL)
                else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setSmallIcon(R.drawable.ic_bus).setContentTitle("SVE · alarmas activas")
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(pi).build()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Removing tic stops new polls; shutdown lets a request that is already running finish but
     * accepts no new ones.
     */
    override fun onDestroy() {
        h.removeCallbacks(tic)
        hilo.shutdown()
        super.onDestroy()
    }
}
