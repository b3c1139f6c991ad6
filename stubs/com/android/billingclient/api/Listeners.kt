// Stand-ins for Google Play Billing's listener interfaces.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult?, purchaseToken: String?)
}
