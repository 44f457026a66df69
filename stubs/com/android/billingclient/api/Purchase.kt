// Stands in for Google Play Billing's Purchase (com.android.billingclient:billing): the fields
// read from the purchase's JSON.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products: List<String>
        get() = listOf(json.getString("productId"))

    val purchaseToken: String
        get() = json.getString("purchaseToken")

    /** The JSON's purchaseState 0 is a completed purchase, 4 a pending one. */
    val purchaseState: Int
        get() = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    val isAcknowledged: Boolean
        get() = json.optBoolean("acknowledged")
}
