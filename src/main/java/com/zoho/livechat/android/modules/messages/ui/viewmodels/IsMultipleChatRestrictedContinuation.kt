/*
 * Runs the restriction check on the IO dispatcher and passes the answer to the callback.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IsMultipleChatRestrictedContinuation(private val callback: (Boolean) -> Unit) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // withContext suspends until the check finishes, so the callback then runs back on the
        // caller's context.
        val isRestricted = withContext(Dispatchers.IO) { CheckMultipleChatRestrictionContinuation().invoke(this) }
        callback(isRestricted)
    }
}
