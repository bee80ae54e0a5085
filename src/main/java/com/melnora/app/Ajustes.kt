/*
 * Wraps one private SharedPreferences file in typed getters and setters for the role, the driver's
 * bus and token, GPS tuning, SOS settings and the alarm key. Every access goes through p, and text
 * reads turn a missing value into an empty string, so callers test isEmpty rather than null.
 * Writes use apply, so they show in memory at once and reach disk later.
 */
package com.melnora.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Ajustes guardados de la app, todos en un solo archivo de preferencias:
 * el rol, el bus del piloto, el GPS, el SOS y la llave de alarmas.
 */
object Ajustes {

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("sve", Context.MODE_PRIVATE)
    private fun texto(ctx: Context, k: String) = p(ctx).getString(k, "") ?: ""

    // ===== Rol =====
    fun rol(ctx: Context) = texto(ctx, "rol")
    fun guardarRol(ctx: Context, rol: String) = p(ctx).edit().putString("rol", rol).apply()

    // ===== Bus del piloto: queda guardado aunque se apague el GPS =====
    fun bus(ctx: Context) = texto(ctx, "bus")
    fun codigo(ctx: Context) = texto(ctx, "codigo")

    // ===== GPS =====
    /** Guarda el bus y enciende el GPS. */
    fun guardarGps(ctx: Context, codigo: String, bus: String, token: String) = p(ctx).edit()
        .putString("codigo", codigo).putString("bus", bus).putString("token", token)
        .putBoolean("gps", true).apply()
    /**
     * Only the flag is cleared; code, bus and token stay stored, so Arranque and the driver page
     * can still read the bus after GPS is off.
     */
    fun apagarGps(ctx: Context) = p(ctx).edit().putBoolean("gps", false).apply()
    fun gpsEncendido(ctx: Context) = p(ctx).getBoolean("gps", false)
    /**
     * gpsCodigo and gpsBus read the same keys as codigo and bus; there is no separate GPS copy.
     */
    fun gpsCodigo(ctx: Context) = codigo(ctx)
    fun gpsBus(ctx: Context) = bus(ctx)
    fun token(ctx: Context) = texto(ctx, "token")

    // Configuración del GPS; por defecto la del propio servicio.
    fun gpsModo(ctx: Context) = p(ctx).getString("gpsModo", "maxima") ?: "maxima"
    /**
     * Defaults apply until guardarConfigGps runs: mode maxima, distance 10, interval 10, precision
     * 25.
     */
    fun gpsDistancia(ctx: Context) = p(ctx).getInt("gpsDistancia", 10)
    fun gpsIntervalo(ctx: Context) = p(ctx).getInt("gpsIntervalo", 10)
    fun gpsPrecision(ctx: Context) = p(ctx).getInt("gpsPrecision", 25)
    /**
     * All four values go into one editor, so they are committed together and a reader never sees
     * new and old values mixed.
     */
    fun guardarConfigGps(ctx: Context, modo: String, distancia: Int, intervalo: Int, precision: Int) = p(ctx).edit()
        .putString("gpsModo", modo).putInt("gpsDistancia", distancia)
        .putInt("gpsIntervalo", intervalo).putInt("gpsPrecision", precision).apply()

    // ===== SOS =====
    fun guardarSos(ctx: Context, codigo: String, bus: String, llave: String) = p(ctx).edit()
        .putString("sosCodigo", codigo).putString("sosBus", bus).putString("sosLlave", llave).apply()
    fun sosLlave(ctx: Context) = texto(ctx, "sosLlave")
    fun sosCodigo(ctx: Context) = texto(ctx, "sosCodigo")
    fun sosBus(ctx: Context) = texto(ctx, "sosBus")
    /**
     * The tap count defaults to 4 until guardarToques stores another value.
     */
    fun sosToques(ctx: Context) = p(ctx).getInt("sosToques", 4)
    fun guardarToques(ctx: Context, n: Int) = p(ctx).edit().putInt("sosToques", n).apply()

    /** Marca o quita la emergencia; una emergencia nueva aún no tiene caso abierto. */
    fun marcarSos(ctx: Context, activa: Boolean, origen: String = "") = p(ctx).edit()
        .putBoolean("sosActiva", activa).putString("sosOrigen", origen)
        .putLong("sosDesde", if (activa) System.currentTimeMillis() else 0L)
        .putBoolean("sosAbierta", false).apply()
    /**
     * sosDesde holds the wall-clock millisecond time when the emergency was marked, and 0 after it
     * is cleared. Every marcarSos call, on or off, resets sosAbierta to false, so marcarAbierta
     * only counts if it comes after the latest marcarSos.
     */
    fun sosActiva(ctx: Context) = p(ctx).getBoolean("sosActiva", false)
    fun sosOrigen(ctx: Context) = texto(ctx, "sosOrigen")
    fun sosDesde(ctx: Context) = p(ctx).getLong("sosDesde", 0L)
    /** El servidor ya abrió el caso de esta emergencia. */
    fun marcarAbierta(ctx: Context) = p(ctx).edit().putBoolean("sosAbierta", true).apply()
    fun sosAbierta(ctx: Context) = p(ctx).getBoolean("sosAbierta", false)

    // ===== Alarmas =====
    fun alarmasLlave(ctx: Context) = texto(ctx, "alarmasLlave")
    /**
     * An empty key means no alarm watching: AlarmasService.iniciar returns at once, and a running
     * service stops on its next start.
     */
    fun guardarAlarmas(ctx: Context, llave: String) = p(ctx).edit().putString("alarmasLlave", llave).apply()
}
