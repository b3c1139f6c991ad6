/*
 * Consumes a purchase through the shared billing client and, once the consume succeeds, reports
 * the purchase to the pay callback endpoint. consumePurchase builds ConsumeParams from the
 * purchase token. It passes consumeAsync a listener that calls handlePurchaseResult with the same
 * purchase. handlePurchaseResult packs the purchase fields into JSON, base64-encodes it, adds the
 * four BaseActivity ids and a SIGN, and posts the result on a new thread. A consume whose code is
 * not OK sends nothing.
 */
package app.billing

import android.util.Log
import app.base.BaseActivity
import app.config.SdkConfig
import app.http.HttpPoster
import app.util.SdkUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import org.json.JSONObject

abstract class PurchaseHelper private constructor() {
    companion object {
        fun consumePurchase(purchase: Purchase) {
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            // The listener asserts both callback values non-null, so a null result or token throws
            // inside the callback.
            val consumeResponseListener = ConsumeResponseListener { billingResult: BillingResult?, purchaseToken: String? ->
                handlePurchaseResult(
                purchase,
                billingResult!!,
                purchaseToken!!
            )
         }
            PayManager.billingClient.consumeAsync(consumeParams, consumeResponseListener)
        }

        fun handlePurchaseResult(purchase: Purchase, billingResult: BillingResult, purchaseToken: String) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("oneSDKPayManager", "handlePurchase getPurchaseToken: " + purchase.purchaseToken)
                Log.d("oneSDKPayManager", "handlePurchase getSignature: " + purchase.signature)


                var token = purchase.purchaseToken
                var payload = purchase.developerPayload
                var orderId = purchase.orderId
                var originalJson = purchase.originalJson
                var packageName = purchase.packageName
                val reslutNew = JSONObject()
                reslutNew.put("googleToken", token)
                reslutNew.put("googlePayload", payload)
                reslutNew.put("googleOrderId", orderId)
                reslutNew.put("googleOriginalJson", originalJson)
                reslutNew.put("googlePackageName", packageName)
                var googleBuyStr = ""
                reslutNew.put("googleBuyStr", googleBuyStr)
                val reslutNewStr: String = reslutNew.toString()
                // The whole JSON text becomes one base64 value, so the server receives every
                // purchase field under the single data key.
                val data = SdkUtils.base64Encode(reslutNewStr)
                // Reported, signed with the four ids, to the pay callback endpoint.
                val report = JSONObject()
                report.put("CHANNEL_ID", BaseActivity.channelId)
                report.put("phone_md5_code", BaseActivity.phoneMd5Code)
                report.put("APPID", BaseActivity.appId)
                report.put("PLATFORM_ID", BaseActivity.platformId)
                report.put("data", data)
                // SIGN is computed over the five entries already in report and put last, so it is
                // not part of its own input.
                report.put("SIGN", SdkUtils.sortAndSha256(report))
                // The post runs on its own thread so the wait stays off the thread that delivered
                // the consume result. Its reply is only logged.
                Thread {
                    val result = HttpPoster.post(SdkConfig.getInstance().payCallbackUrl, report)
                    Log.d("oneSDKPayManager", "handlePurchase report result is $result")
                }.start()
            }
        }
    }
}
