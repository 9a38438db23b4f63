/*
 * Supplies the UTS repository as a no-argument function, built from the init provider's
 * application, and throws if that application is null.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.uts.data.UTSRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

internal object UTSRepositoryProvider : Function0<UTSRepository> {
    override fun invoke(): UTSRepository {
        return UTSRepository.getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
