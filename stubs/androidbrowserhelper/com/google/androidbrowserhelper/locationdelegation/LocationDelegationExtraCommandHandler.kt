// Stand-in for androidbrowserhelper's location delegation (not served by the registry). It
// answers the browser's location commands from Android's LocationManager: the permission check,
// and start/stop of updates, each fix going back through the browser's callback.
package com.google.androidbrowserhelper.locationdelegation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import androidx.browser.trusted.TrustedWebActivityService
import com.google.androidbrowserhelper.trusted.ExtraCommandHandler

class LocationDelegationExtraCommandHandler : ExtraCommandHandler {

    private var listener: LocationListener? = null

    override fun handleExtraCommand(context: Context, commandName: String, args: Bundle,
                                    callback: TrustedWebActivityCallbackRemote?): Bundle {
        val result = Bundle()
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        when (commandName) {
            CHECK_PERMISSION -> {
                // Only reports the current grant and never asks the user, whereas the library's
                // handler asks for the permission through its own activity.
                result.putBoolean(KEY_PERMISSION, granted)
                try { callback?.runExtraCallback(PERMISSION_RESULT, Bundle(result)) } catch (e: Exception) {}
            }
            START -> {
                if (!granted || callback == null) return result
                stop(lm)
                val provider = if (args.getBoolean("enableHighAccuracy")) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
                val l = LocationListener { loc -> try { callback.runExtraCallback(NEW_LOCATION, toBundle(loc)) } catch (e: Exception) {} }
                try { lm.requestLocationUpdates(provider, 1000L, 0f, l, Looper.getMainLooper()) } catch (e: Exception) { return result }
                listener = l
            }
            STOP -> stop(lm)
            else -> return result
        }
        result.putBoolean(TrustedWebActivityService.KEY_SUCCESS, true)
        return result
    }

    private fun stop(lm: LocationManager) { listener?.let { lm.removeUpdates(it) }; listener = null }

    private fun toBundle(l: Location) = Bundle().apply {
        putDouble("latitude", l.latitude); putDouble("longitude", l.longitude)
        putLong("timeStamp", l.time)
        if (l.hasAccuracy()) putDouble("accuracy", l.accuracy.toDouble())
        if (l.hasAltitude()) putDouble("altitude", l.altitude)
        if (l.hasBearing()) putDouble("bearing", l.bearing.toDouble())
        if (l.hasSpeed()) putDouble("speed", l.speed.toDouble())
    }

    companion object {
        const val CHECK_PERMISSION = "checkAndroidLocationPermission"
        const val START = "startLocation"
        const val STOP = "stopLocation"
        const val PERMISSION_RESULT = "locationPermissionResult"
        const val NEW_LOCATION = "onNewLocationAvailable"
        const val KEY_PERMISSION = "locationPermission"
    }
}
