package com.melnora.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL

/**
 * Botón "Terminar ruta" de la notificación: le pide al servidor que termine
 * la ruta (o que termine y cierre la sesión) y avisa el resultado con otra
 * notificación.
 */
class FinRuta : BroadcastReceiver() {
    companion object {
        const val FIN = 1006
        private const val ACCION = "com.melnora.app.FIN_RUTA"

        /** Acción de un botón de la notificación: "terminar y seguir" o
         *  "terminar y cerrar sesión". */
        private fun boton(ctx: Context, texto: String, cerrar: Boolean): Notification.Action {
            val i = Intent(ctx, FinRuta::class.java).setAction(ACCION)
                .putExtra("cerrar", cerrar)
            // Distinct request codes 10 and 11 keep the two buttons as separate PendingIntents.
            // With one shared code, FLAG_UPDATE_CURRENT would give both buttons the last "cerrar"
            // extra, because extras don't count when intents are matched.
            val pi = PendingIntent.getBroadcast(ctx, if (cerrar) 11 else 10, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_bus), texto, pi).build()
        }

        /** Notificación "ruta completa". Abrir → vuelve a la app; botones:
         *  terminar (y seguir) o terminar y cerrar sesión. */
        fun avisar(ctx: Context, canal: String, texto: String) {
            try {
                val abrir = PendingIntent.getActivity(ctx, 2, Intent(ctx, PilotoActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // Channels exist only from API 26. Older versions take their priority and sound or
                // vibration defaults from the builder instead.
                val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, canal) else Notification.Builder(ctx)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
                val n = b.setSmallIcon(R.drawable.ic_bus).setContentTitle("Ruta completa · Bus ${Ajustes.gpsBus(ctx)}")
                    .setContentText(texto).setStyle(Notification.BigTextStyle().bigText(texto)).setAutoCancel(true)
                    .setContentIntent(abrir).addAction(boton(ctx, "Terminar ruta", false))
                    .addAction(boton(ctx, "Terminar y cerrar sesión", true)).build()
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(FIN, n)
            } catch (_: Exception) {}
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACCION) return
        val cerrarSesion = intent.getBooleanExtra("cerrar", false)
        val codigo = Ajustes.gpsCodigo(ctx); val bus = Ajustes.gpsBus(ctx); val token = Ajustes.token(ctx)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notice with the buttons goes away at once, and the result below is posted later
        // under the same id FIN.
        nm.cancel(FIN)
        // Cerrar sesión: el GPS se apaga apenas se toca el botón, sin esperar
        // la respuesta del servidor.
        if (cerrarSesion) GpsService.detener(ctx)
        // goAsync keeps the broadcast alive while the thread works. Both steps below catch their
        // exceptions, so finish is still reached.
        val pending = goAsync()
        Thread {
            var ok = false
            try {
                val accion = if (cerrarSesion) "salir" else "terminar"
                val conn = (URL("https://rutas-escolares.example/api/piloto/$codigo/$bus/$accion").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                try {
                    conn.outputStream.use { it.write("{}".toByteArray()) }
                    // Only a 2xx answer counts as done. Any other code, or an exception, leaves ok
                    // false and shows the "sin internet" text.
                    ok = conn.responseCode in 200..299
                } finally { conn.disconnect() }
            } catch (_: Exception) {}
            // Notifica el resultado.
            try {
                // This result always goes to the "recordatorios" channel, not the one passed to
                // avisar.
                val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, "recordatorios") else Notification.Builder(ctx)
                val texto = when {
                    !ok -> "No se pudo terminar la ruta (sin internet). Abra SVE y toque «Terminar»."
                    cerrarSesion -> "Ruta terminada y sesión cerrada. El GPS se apagó."
                    else -> "Ruta terminada. Los papás ya no ven el bus."
                }
                nm.notify(FIN, b.setSmallIcon(R.drawable.ic_bus).setContentTitle("SVE · Bus $bus").setContentText(texto)
                    .setStyle(Notification.BigTextStyle().bigText(texto)).setAutoCancel(true).build())
            } catch (_: Exception) {}
            pending.finish()
        }.start()
    }
}
