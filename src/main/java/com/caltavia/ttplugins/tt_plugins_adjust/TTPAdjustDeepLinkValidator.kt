package com.caltavia.ttplugins.tt_plugins_adjust

import android.net.Uri

/**
 * Lets each deep link through once. A link without a scheme or host is malformed and refused; a
 * link already let through is refused too.
 */
internal class TTPAdjustDeepLinkValidator {
    private val handledLinks = HashSet<String>()

    fun validate(uri: Uri): Boolean {
        if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) {
            return false
        }
        return handledLinks.add(uri.toString())
    }
}
