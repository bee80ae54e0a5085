// Stand-in for androidbrowserhelper's ExtraCommandHandler: a handler for the extra commands
// that the browser sends to the app's DelegationService.
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.os.Bundle
import androidx.browser.trusted.TrustedWebActivityCallbackRemote

interface ExtraCommandHandler {
    /** Returns a Bundle whose TrustedWebActivityService.KEY_SUCCESS tells whether it handled the command. */
    fun handleExtraCommand(context: Context, commandName: String, args: Bundle,
                           callback: TrustedWebActivityCallbackRemote?): Bundle
}
