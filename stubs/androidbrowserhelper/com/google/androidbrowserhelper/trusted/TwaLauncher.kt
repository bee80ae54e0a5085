// Stand-in for androidbrowserhelper's TwaLauncher (the registry serves no version with the
// members SVE calls). Only launch and destroy; the URL opens in the browser through
// androidx.browser's Custom Tabs intent.
package com.google.androidbrowserhelper.trusted

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

class TwaLauncher(private val context: Context, private val providerPackage: String?) {

    private var destroyed = false

    /** Opens [url] in the provider browser, or in the default one when none is given. */
    fun launch(url: Uri) {
        if (destroyed) return
        // Opens a plain Custom Tab, whereas the library's launcher opens a Trusted Web Activity
        // where the browser supports one.
        val tabs = CustomTabsIntent.Builder().build()
        providerPackage?.let { tabs.intent.setPackage(it) }
        if (context !is Activity) tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tabs.launchUrl(context, url)
    }

    /** After this, launch does nothing. */
    fun destroy() { destroyed = true }
}
