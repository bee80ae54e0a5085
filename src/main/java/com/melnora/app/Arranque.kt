/*
 * Handles the boot, app-update and both watchdog broadcasts by starting the background work again.
 * GPS restarts only if its flag is still on, using the stored code, bus and token. Protection and
 * alarms are always asked to start; AlarmasService.iniciar returns at once when no alarm key is
 * stored.
 */
package com.melnora.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Al encender el teléfono, al actualizarse la app y con las alarmas de los
 * vigías: vuelve a levantar el GPS (si estaba encendido), la protección y
 * las alarmas.
 */
class Arranque : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Both watchdog actions, SOS and GPS, take the same path as a boot.
        if (intent.action !in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                "com.melnora.app.VIGIA_SOS", "com.melnora.app.VIGIA_GPS")) return
        // El GPS vuelve con los valores guardados; iniciar también deja el vigía.
        if (Ajustes.gpsEncendido(ctx)) try {
            GpsService.iniciar(ctx, Ajustes.gpsCodigo(ctx), Ajustes.gpsBus(ctx), Ajustes.token(ctx))
        } catch (e: Exception) { /* el sistema puede negar el arranque */ }
        ProteccionService.iniciar(ctx)
        AlarmasService.iniciar(ctx)
    }
}
