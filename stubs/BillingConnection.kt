// Stand-in for the app store's billing service: nothing is paid unless a test adds it to `paid`.
package com.welsavex.base

class BillingConnection {
    val paid = mutableSetOf<String>()

    fun connect(manager: PurchaseManager) = manager.onBillingReady()

    fun purchase(manager: PurchaseManager) = manager.onPurchasesUpdated()
}
