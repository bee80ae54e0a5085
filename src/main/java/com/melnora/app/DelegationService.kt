package com.melnora.app

import android.content.Context
import android.os.Build
import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler

/**
 * Servicio de delegación de TWA.
 *
 *  1) Delega la ubicación al navegador.
 *
 *  2) Alarmas: las notificaciones cuyo título indica emergencia, prueba de alarma o exceso de
 *     velocidad se vuelven a publicar en un canal propio; las de emergencia, con pantalla completa.
 *     Las demás siguen el camino normal.
 */
class DelegationService : com.google.androidbrowserhelper.trusted.DelegationService() {

    override fun onCreate() {
        super.onCreate()
        // Lets the browser's location requests be answered through this service.
        registerExtraCommandHandler(LocationDelegationExtraCommandHandler())
    }

    override fun onNotifyNotificationWithChannel(
        platformTag: String, platformId: Int,
        notification: android.app.Notification, channelName: String
    ): Boolean {
        // A missing title or text becomes "", which fails every title check and follows the normal
        // path.
        val titulo = notification.extras?.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString().orEmpty()
        val texto  = notification.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString().orEmpty()

        // Alarma: se reconoce por el título (emergencia o prueba de alarma).
        val esAlarma = titulo.contains("EMERGENCIA") || titulo.startsWith("Prueba de alarma")
        // Con llave de alarmas configurada, la alarma no se muestra aquí.
        if (esAlarma && Ajustes.alarmasLlave(this).isNotEmpty()) return true
        // Exceso de velocidad también va por el canal propio. Lo demás sigue tranquilo.
        val esVelocidad = titulo.startsWith("Exceso de velocidad")
        // Only emergency, alarm-test and speed notices are reposted; a return of true earlier
        // means the alarm was taken as handled and nothing is shown.
        if (!esAlarma && !esVelocidad) return super.onNotifyNotificationWithChannel(platformTag, platformId, notification, channelName)
        // Below API 26 there are no channels, so the default path is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificarAlarma(platformTag, platformId, notification, channelName, titulo, texto, esAlarma)
        else super.onNotifyNotificationWithChannel(platformTag, platformId, notification, channelName)
    }

    private fun notificarAlarma(
        platformTag: String, platformId: Int, notification: android.app.Notification, channelName: String,
        titulo: String, texto: String, esAlarma: Boolean
    ): Boolean = try {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // From API 26, a notification on a channel that does not exist is not shown.
        Sirena.crearCanales(this) // crea los canales antes de usarlos

        val b = android.app.Notification.Builder(this, if (esAlarma) CANAL_SOS else CANAL_VEL)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(android.app.Notification.BigTextStyle().bigText(texto))
            .setCategory(if (esAlarma) android.app.Notification.CATEGORY_ALARM else android.app.Notification.CATEGORY_STATUS)
            .setVisibility(android.app.Notification.VISIBILITY_PUBLIC) // se lee en la pantalla bloqueada
            .setAutoCancel(true)
            .setColor(0xFFB3392F.toInt()) // rojo

        // Conserva las acciones de la notificación original.
        notification.contentIntent?.let { b.setContentIntent(it) }
        notification.deleteIntent?.let { b.setDeleteIntent(it) }
        // Pantalla completa solo para alarmas.
        if (esAlarma) notification.contentIntent?.let { b.setFullScreenIntent(it, true) }

        val n = b.build()
        // Set on the built object, since the builder has no setter for this flag.
        if (esAlarma) n.flags = n.flags or android.app.Notification.FLAG_INSISTENT // el sonido se repite hasta que se atienda
        // Same tag and id as the original, so later updates or cancels for that id reach this
        // notice.
        nm.notify(platformTag, platformId, n)
        true
    } catch (e: Exception) {
        // Any error falls back to the default display so the notice still appears.
        super.onNotifyNotificationWithChannel(platformTag, platformId, notification, channelName)
    }

    companion object {
        private const val CANAL_SOS = "emergencias_sve"
        private const val CANAL_VEL = "alertas-velocidad"
    }
}
