// Stand-in for Google Play Billing's BillingClient (not served on a registry here): it owns only
// the purchases that a test's own call hands it, and answers unpaid otherwise.
package com.android.billingclient.api

import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val owned = HashMap<String, Purchase>()

    object BillingResponseCode {
        const val OK = 0
        const val ITEM_NOT_OWNED = 8
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener!!)
    }

    /** Stands for a purchase paid on Play: only a test calls it. The listener hears of it. */
    fun completePurchase(purchase: Purchase) {
        synchronized(owned) { owned[purchase.purchaseToken] = purchase }
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = synchronized(owned) { owned.remove(params.purchaseToken) }
        val code = if (consumed != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}
