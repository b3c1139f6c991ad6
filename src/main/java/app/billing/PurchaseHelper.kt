package app.billing

import android.util.Log
import app.util.SdkUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import org.json.JSONObject

/**
 * The private constructor on an abstract class means it is never instantiated; only the companion
 * functions are used.
 */
abstract class PurchaseHelper private constructor() {
    companion object {
        fun consumePurchase(purchase: Purchase) {
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            // no billing client consumes the purchase here, so the listener is not used
            val consumeResponseListener = ConsumeResponseListener { billingResult: BillingResult?, purchaseToken: String? ->
                handlePurchaseResult(
                purchase,
                billingResult!!,
                purchaseToken!!
            )
         }
        }

        /**
         * Acts only on BillingResponseCode.OK; every other code is ignored.
         */
        fun handlePurchaseResult(purchase: Purchase, billingResult: BillingResult, purchaseToken: String) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("oneSDKPayManager", "handlePurchase getPurchaseToken: ".toString() + purchase.purchaseToken)
                Log.d("oneSDKPayManager", "handlePurchase getSignature: ".toString() + purchase.signature)


                var token = purchase.purchaseToken
                var payload = purchase.developerPayload
                var orderId = purchase.orderId
                var originalJson = purchase.originalJson
                var packageName = purchase.packageName
                // The purchase fields are packed under "google*" keys, and the JSON string is then
                // Base64-encoded.
                val reslutNew = JSONObject()
                reslutNew.put("googleToken", token)
                reslutNew.put("googlePayload", payload)
                reslutNew.put("googleOrderId", orderId)
                reslutNew.put("googleOriginalJson", originalJson)
                reslutNew.put("googlePackageName", packageName)
                // googleBuyStr is always sent as an empty string.
                var googleBuyStr = ""
                reslutNew.put("googleBuyStr", googleBuyStr)
                val reslutNewStr: String = reslutNew.toString()
                SdkUtils.base64Encode(reslutNewStr)
            }
        }
    }
}
