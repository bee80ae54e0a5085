package com.melnora.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Ahorro de batería.
 */
object Bateria {

    /** Pantallas que pueden todavía no existir en este teléfono: se prueban una por una. */
    private val PANTALLAS = listOf(
        "com.hihonor.systemmanager"  to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager"   to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager"   to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.miui.securitycenter"    to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.coloros.safecenter"     to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter"     to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe"              to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.samsung.android.lool"   to "com.samsung.android.sm.ui.battery.BatteryActivity"
    )

    /**
     * Lowercased so the contains() checks match the lowercase names.
     */
    val marca: String get() = Build.MANUFACTURER.lowercase()

    /** Marcas donde el ahorro de Android NO basta y hay que cruzar también el candado del fabricante. */
    val esMarcaEstricta: Boolean
        get() = marca.let { m -> listOf("honor", "huawei", "xiaomi", "redmi", "poco", "oppo", "realme", "oneplus", "vivo")
            .any { m.contains(it) } }

    /** true = Android ya tiene a SVE fuera de la restricción. */
    fun sinRestriccion(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (e: Exception) { false }

    /** Pide permiso con el aviso de Android; si no se puede, abre la lista de optimización. Devuelve true si abrió alguna. */
    @Suppress("BatteryLife")
    fun pedirSinRestriccion(ctx: Context): Boolean = try {
        // Opens the system dialog for this package; if nothing handles it, the catch falls back to
        // the general list.
        ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")))
        true
    } catch (e: Exception) {
        // Returns false only when neither screen could be opened.
        try { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); true } catch (e2: Exception) { false }
    }

    /** Intenta abrir la pantalla de candados del fabricante. */
    fun abrirInicioAutomatico(ctx: Context) {
        // Order matters: the first screen that resolves wins, so a package with two candidate
        // screens has them in preference order.
        for ((paquete, clase) in PANTALLAS) {
            try {
                val i = Intent().setComponent(ComponentName(paquete, clase)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // resolveActivity() skips screens this phone lacks without starting them; the
                // return stops at the first one opened.
                if (i.resolveActivity(ctx.packageManager) != null) { ctx.startActivity(i); return }
            } catch (e: Exception) {}
        }
        // No encontramos ninguna: mejor la configuración de la app para que al menos pueda desactivar el ahorro de batería.
        try { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
    }
}
