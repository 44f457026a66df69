// Stands in for Google Play Billing's BillingClient (com.android.billingclient:billing), which no
// registry here serves. The stand-in store keeps its owned purchases in the device's shared
// preferences; it owns nothing until a test's own call records a purchase, and it sells nothing.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener) {
    private val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchases = false

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = apply { pendingPurchases = true }

        fun build(): BillingClient {
            check(pendingPurchases) { "Pending purchases must be enabled" }
            return BillingClient(context, requireNotNull(listener) { "A PurchasesUpdatedListener is required" })
        }
    }

    /**
     * Setup finishes at once and always reports OK, and onBillingServiceDisconnected is never
     * called, unlike Play Billing, which binds to the Play Store service and calls back later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = store.getStringSet(params.productType, emptySet())!!.map { Purchase(it, "") }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), purchases)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(
            BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The stand-in store sells nothing"), emptyList()
        )
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
        BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The stand-in store sells nothing")

    /**
     * Only the INAPP set is searched, and the listener is called before this method returns,
     * unlike Play Billing, which answers through the Play Store.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val owned = store.getStringSet(ProductType.INAPP, emptySet())!!
        val purchase = owned.map { Purchase(it, "") }.firstOrNull { it.purchaseToken == params.purchaseToken }
        if (purchase == null) {
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Not owned"))
            return
        }
        val acknowledged = org.json.JSONObject(purchase.originalJson).put("acknowledged", true).toString()
        store.edit().putStringSet(ProductType.INAPP, owned - purchase.originalJson + acknowledged).apply()
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK, ""))
    }

    companion object {
        private const val STORE = "billing_stand_in_store"

        fun newBuilder(context: Context) = Builder(context)

        /** For tests only: records an in-app purchase (its JSON) that the store then reports owned. */
        fun recordPurchase(context: Context, originalJson: String) {
            val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val owned = store.getStringSet(ProductType.INAPP, emptySet())!!
            store.edit().putStringSet(ProductType.INAPP, owned + originalJson).apply()
        }
    }
}
