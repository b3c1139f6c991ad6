// Stand-in for Google Play Billing's Purchase: its fields are read from the purchase's JSON.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val purchaseToken: String get() = json.optString("purchaseToken")
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val developerPayload: String get() = json.optString("developerPayload")
}
