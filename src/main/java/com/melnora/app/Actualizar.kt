/*
 * Checks once per app run, on a background thread, whether the server offers a higher version code
 * than the installed one, and if so shows a dialog on the UI thread whose button opens the link
 * the server gave. The volatile flag is read before the request and again on the UI thread, and it
 * is set only when the dialog is really shown. Repeated calls from several screens therefore show
 * at most one dialog while the process lives.
 */
package com.melnora.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Avisa cuando el servidor tiene una versión más nueva de la app. */
object Actualizar {

    /** Ya se avisó mientras la app está abierta. */
    @Volatile private var avisado = false

    fun revisar(act: Activity) {
        if (avisado) return
        Thread {
            try {
                val c = URL("https://rutas-escolares.example/api/app/version").openConnection() as HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 10000
                // The connection is closed in finally even when reading or JSON parsing throws;
                // any such failure reaches the outer catch, and nothing is shown.
                val o = try { JSONObject(c.inputStream.bufferedReader().use { it.readText() }) } finally { c.disconnect() }
                val info = act.packageManager.getPackageInfo(act.packageName, 0)
                @Suppress("DEPRECATION")
                val actual = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                val url = o.optString("url")
                // Example: a server version of 12 against an installed 12 gives no dialog; 13 with
                // an empty url gives none either, because the button would have nothing to open.
                if (o.optLong("version") <= actual || url.isEmpty()) return@Thread
                act.runOnUiThread {
                    // The activity may have closed while the request ran, so this check comes
                    // again here before anything touches its window.
                    if (avisado || act.isFinishing) return@runOnUiThread
                    avisado = true
                    AlertDialog.Builder(act)
                        .setTitle("Hay una versión nueva de SVE")
                        .setMessage("Actualice para tener las últimas mejoras.")
                        .setPositiveButton("Actualizar") { _, _ ->
                            try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
                        }
                        .setNegativeButton("Después", null)
                        .show()
                }
            } catch (e: Exception) { /* sin internet o respuesta rara: no se muestra nada */ }
        }.start()
    }
}
