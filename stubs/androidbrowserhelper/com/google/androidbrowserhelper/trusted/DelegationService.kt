// Stand-in for androidbrowserhelper's DelegationService (the served 2.0.0 lacks
// registerExtraCommandHandler). It is androidx.browser's TrustedWebActivityService with a token
// store in SharedPreferences and extra commands handed to the registered handlers.
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.os.Bundle
import android.util.Base64
import androidx.browser.trusted.Token
import androidx.browser.trusted.TokenStore
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import androidx.browser.trusted.TrustedWebActivityService

open class DelegationService : TrustedWebActivityService() {

    private val handlers = ArrayList<ExtraCommandHandler>()

    fun registerExtraCommandHandler(handler: ExtraCommandHandler) { handlers.add(handler) }

    /** The verified browser's token, kept between starts. */
    override fun getTokenStore(): TokenStore = object : TokenStore {
        private val prefs get() = getSharedPreferences("twa_token", Context.MODE_PRIVATE)
        override fun store(token: Token?) {
            prefs.edit().putString("token", token?.let { Base64.encodeToString(it.serialize(), Base64.NO_WRAP) }).apply()
        }
        override fun load(): Token? = prefs.getString("token", null)?.let { Token.deserialize(Base64.decode(it, Base64.NO_WRAP)) }
    }

    /** The first handler that reports success answers; otherwise the base class does. */
    override fun onExtraCommand(commandName: String, args: Bundle, callbackRemote: TrustedWebActivityCallbackRemote?): Bundle? {
        for (h in handlers) {
            val r = h.handleExtraCommand(this, commandName, args, callbackRemote)
            if (r.getBoolean(KEY_SUCCESS)) return r
        }
        return super.onExtraCommand(commandName, args, callbackRemote)
    }
}
