// Stand-in for Google Play Billing's ConsumeParams: the token of the purchase to consume.
package com.android.billingclient.api

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""

        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }

        fun build() = ConsumeParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
