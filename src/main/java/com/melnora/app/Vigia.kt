/*
 * Schedules and cancels a one-shot wake-up alarm that broadcasts VIGIA_GPS to Arranque fifteen
 * minutes later. programar and cancelar build the same PendingIntent with the same request code
 * and action. cancelar therefore matches the alarm programar set, and a second programar replaces
 * a pending alarm instead of adding one. setAndAllowWhileIdle lets the alarm fire during Doze,
 * though the system may delay it.
 */
package com.melnora.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * El vigía del GPS: una alarma en 15 minutos hacia Arranque con la acción
 * VIGIA_GPS, que vuelve a levantar el GPS si el sistema lo mató.
 */
object Vigia {

    // Su propio código (22), aparte del vigía del SOS (21).
    private fun pi(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 22, Intent(ctx, Arranque::class.java).setAction("com.melnora.app.VIGIA_GPS"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun programar(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Una sola vez; GpsService.iniciar la vuelve a poner en cada arranque.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 15L * 60L * 1000L, pi(ctx))
        } catch (_: Exception) {}
    }

    fun cancelar(ctx: Context) {
        try { (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(ctx)) } catch (_: Exception) {}
    }
}
