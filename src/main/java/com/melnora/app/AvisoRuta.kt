/*
 * Asks the driver, through a notification, whether a student boarded or got off, and handles the
 * answer without opening the app. preguntar posts the question with three buttons. Each button's
 * PendingIntent broadcasts back to onReceive with the extras "que", "notif" and "alumno".
 * onReceive removes the notification, maps the answer to an endpoint and POSTs the student id on a
 * background thread. If that request fails, informar posts a one-button notice under the same id.
 */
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
import org.json.JSONObject

/**
 * "¿Ya subió..." — se muestra cuando el piloto no ha marcado a un alumno.
 * Este componente hace la pregunta y manda la respuesta al servidor.
 */
class AvisoRuta : BroadcastReceiver() {

    /** Todo pasa sin abrir la app. */
    override fun onReceive(ctx: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACCION) return
        val que    = intent.getStringExtra("que") ?: return
        // A missing id falls back to 0, so quitar then cancels notification 0.
        val notif  = intent.getIntExtra("notif", 0)
        val alumno = intent.getStringExtra("alumno") ?: ""
        // The question is built with setAutoCancel(false), so tapping a button does not dismiss
        // it; it is cancelled here, before any network work.
        quitar(ctx, notif)                 // al tocarla, se retira al instante
        // "ok" comes from informar's "Entendido" button, which carries an empty student id, so
        // nothing is sent to the server.
        if (que == "ok" || alumno.isEmpty()) return

        val codigo = Ajustes.gpsCodigo(ctx)
        val bus    = Ajustes.gpsBus(ctx)
        val token  = Ajustes.token(ctx)
        // goAsync keeps the broadcast alive after onReceive returns, until pending.finish() is
        // called at the end of the thread.
        val pending = goAsync()

        Thread {
            var ok = false
            try {
                // "si" maps to marcar and "no" to quitar. "luego" and any other value map to
                // espera-vista.
                val accion = when (que) { "si" -> "marcar"; "no" -> "quitar"; else -> "espera-vista" }
                val c = (URL("https://servidor.example/api/piloto/$codigo/$bus/$accion").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000
                    doOutput = true; setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                try {
                    c.outputStream.use { it.write(JSONObject().put("alumnoId", alumno).toString().toByteArray()) }
                    // Only a 2xx response counts as saved. Any exception leaves ok false, which
                    // triggers the fallback notice.
                    ok = c.responseCode in 200..299
                } finally { c.disconnect() }
            } catch (e: Exception) {}
            // Si no llegó, se avisa al chofer en lugar de perderlo en silencio.
            if (!ok) informar(ctx, "recordatorios", notif,
                "No se pudo guardar · Bus $bus", "Sin internet. Abra SVE y márquelo en la lista.")
            // Releases the async broadcast once the request and any fallback notice are done.
            pending.finish()
        }.start()
    }

    companion object {
        const val VELOCIDAD  = 4
        private const val ACCION  = "com.melnora.app.AVISO_RUTA"

        /** Mismo número para el mismo alumno: una pregunta nueva reemplaza a la anterior. */
        fun idPregunta(alumnoId: String) = (alumnoId.hashCode() and 0x3fff) + 2000

        private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun boton(ctx: Context, texto: String, que: String, notif: Int, alumnoId: String): Notification.Action {
            val i = Intent(ctx, AvisoRuta::class.java).setAction(ACCION)
                .putExtra("que", que).putExtra("notif", notif).putExtra("alumno", alumnoId)
            // The request code is notif*4 plus 1, 2 or 3 for si, no and luego, or 0 otherwise. For
            // example, notif 2005 gives 8021 for "si". Intents that differ only in extras would
            // share one PendingIntent, so each button needs its own code.
            val pi = PendingIntent.getBroadcast(ctx, notif * 4 + (mapOf("si" to 1, "no" to 2, "luego" to 3)[que] ?: 0),
                i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_bus), texto, pi).build()
        }

        private fun base(ctx: Context, canal: String): Notification.Builder {
            // Every notification built here shares request code 5 for opening PilotoActivity.
            val abrir = PendingIntent.getActivity(ctx, 5, Intent(ctx, PilotoActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Before Android O there are no channels, so high priority and the default sound and
            // vibration are set on the builder instead.
            return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, canal) else Notification.Builder(ctx))
                .also { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) it.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL) }
                .setSmallIcon(R.drawable.ic_bus).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_REMINDER).setContentIntent(abrir)
        }

        /** Informar, no preguntar: una sola llave “Entendido”, que al tocarla se retira sola. */
        fun informar(ctx: Context, canal: String, notif: Int, titulo: String, texto: String) {
            try {
                // informar reuses the caller's id, so on a failed POST it replaces the question
                // under the same notif.
                val n = base(ctx, canal).setContentTitle(titulo).setContentText(texto)
                    .setStyle(Notification.BigTextStyle().bigText(texto)).setAutoCancel(true)
                    .addAction(boton(ctx, "Entendido", "ok", notif, "")).build()
                nm(ctx).notify(notif, n)
            } catch (e: Exception) {}
        }

        /** @param ida true en el viaje de ida; cambia el texto de los botones. */
        fun preguntar(ctx: Context, canal: String, alumnoId: String, titulo: String, motivo: String, ida: Boolean) {
            try {
                // The id lies in 2000..18383, since hashCode masked by 0x3fff gives 0..16383.
                // Different students can map to the same id.
                val notif = idPregunta(alumnoId)
                // An empty motivo falls back to a fixed reminder text.
                val texto = motivo.ifEmpty { "Sigue sin marcar." }
                val n = base(ctx, canal).setContentTitle(titulo).setContentText(texto)
                    .setStyle(Notification.BigTextStyle().bigText(texto)).setAutoCancel(false) // se queda
                    .addAction(boton(ctx, if (ida) "Sí, subió" else "Sí, bajó", "si",    notif, alumnoId))
                    .addAction(boton(ctx, if (ida) "No subió"  else "No viajó", "no",    notif, alumnoId))
                    .addAction(boton(ctx, "Después",                            "luego", notif, alumnoId))
                    .build()
                nm(ctx).notify(notif, n)
            } catch (e: Exception) {}
        }

        /**
         * Any exception from cancel is swallowed.
         */
        fun quitar(ctx: Context, notif: Int) { try { nm(ctx).cancel(notif) } catch (e: Exception) {} }
    }
}
