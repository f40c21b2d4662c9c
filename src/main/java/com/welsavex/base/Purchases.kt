/*
 * Tracks VIP status from the billing connection. onPurchasesUpdated rebuilds Account.current from
 * whether "vip" is paid and then notifies purchase listeners; onBillingReady notifies billing
 * listeners before running that refresh.
 */
package com.welsavex.base

class Account(val vip: Boolean) {
    companion object { var current = Account(false) }
}

interface PurchaseListener { fun onPurchasesChanged() }

interface BillingListener { fun onBillingChanged() }

object AppPurchases {
    val manager = PurchaseManager()
}

class PurchaseManager {
    val connection = BillingConnection()
    val purchaseListeners = mutableSetOf<PurchaseListener>()
    val billingListeners = mutableSetOf<BillingListener>()

    fun onBillingReady() {
        billingListeners.forEach { it.onBillingChanged() }
        onPurchasesUpdated()
    }

    fun onPurchasesUpdated() {
        Account.current = Account("vip" in connection.paid)
        purchaseListeners.forEach { it.onPurchasesChanged() }
    }

    fun purchaseVip() = connection.purchase(this)
}
