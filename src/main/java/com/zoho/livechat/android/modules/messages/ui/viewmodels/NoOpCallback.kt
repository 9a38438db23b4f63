/*
 * Shared do-nothing callback for places that require a function but no reaction.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

internal object NoOpCallback : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
