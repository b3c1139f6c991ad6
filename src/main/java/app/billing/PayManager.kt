/*
 * Receives purchase updates from the Play billing client and hands each successful purchase to
 * PurchaseHelper to be consumed. The companion builds one BillingClient lazily, with
 * onPurchasesUpdated as its listener, so ContextHolder.appContext must be set before billingClient
 * is first read.
 */
package app.billing

import android.util.Log
import app.context.ContextHolder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

 abstract class PayManager private constructor() {
    companion object {
        private val purchasesUpdatedListener = PurchasesUpdatedListener(::onPurchasesUpdated)

        /** The Play billing client, which tells purchasesUpdatedListener of each purchase. */
        val billingClient: BillingClient by lazy {
            // The !! throws if no app context has been stored when the client is first built.
            BillingClient.newBuilder(ContextHolder.appContext!!).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        }


        /**
         * A response code other than OK ends here with no logging or consuming.
         */
        fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
      // A null purchase list skips consuming, and each listed purchase is consumed in order.
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                for (purchase in list) {
                    Log.d("oneSDKPayManager", "purchasesUpdatedListener getPurchaseToken: " + purchase.purchaseToken)
                    Log.d("oneSDKPayManager", "purchasesUpdatedListener getSignature: " + purchase.signature)
                    PurchaseHelper.consumePurchase(purchase)
                }
       }
        }
    }

}
