/*
 * Builds two high-importance notification channels and posts alarms on the emergency channel with
 * a full-screen intent and the insistent flag, so the alarm sound repeats until someone responds.
 * sonar creates the channels on every call, so callers need no setup first; creating a channel
 * that already exists only updates its name and description. Tapping the alarm, or its full-screen
 * launch, opens MainActivity at the web path for the stored role.
 */
package com.melnora.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

/**
 * La sirena: los canales de las alarmas y el aviso de emergencia a
 * pantalla completa, que suena hasta que se atienda.
 */
object Sirena {

    const val CANAL_SOS = "emergencias_sve"
    const val CANAL_VEL = "alertas-velocidad"

    fun crearCanales(ctx: Context) {
        // Channels exist only from Android O; on older versions sonar sets maximum priority on the
        // builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL_SOS, "Emergencias", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Alarmas de emergencia de los buses, con sirena"
                // The default alarm ringtone with alarm usage, so the sound follows the alarm
                // volume rather than the notification volume.
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC // se lee en la pantalla bloqueada
            }
        )
        // The speed channel sets no sound, so it uses the system default; nothing in this object
        // posts to it.
        nm.createNotificationChannel(
            NotificationChannel(CANAL_VEL, "Exceso de velocidad", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Avisos de buses sobre el límite de velocidad"
            }
        )
    }

    /** Aviso de alarma: al tocarlo abre la web del encargado o del transportista. */
    fun sonar(ctx: Context, notif: Int, titulo: String, texto: String) {
        crearCanales(ctx)
        // Any role other than encargado, including an empty one, opens /admin.
        val ruta = if (Ajustes.rol(ctx) == "encargado") "/encargado" else "/admin"
        // The notification id is also the request code, so each alarm keeps its own PendingIntent
        // and extras instead of overwriting another alarm's.
        val abrir = PendingIntent.getActivity(ctx, notif,
            Intent(ctx, MainActivity::class.java).putExtra("ruta", ruta).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, CANAL_SOS)
                else @Suppress("DEPRECATION") Notification.Builder(ctx).setPriority(Notification.PRIORITY_MAX)
        val n = b.setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(titulo).setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true).setColor(0xFFB3392F.toInt()) // rojo
            .setContentIntent(abrir).setFullScreenIntent(abrir, true)
            .build()
        n.flags = n.flags or Notification.FLAG_INSISTENT // el sonido se repite hasta que se atienda
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notif, n)
    }
}
