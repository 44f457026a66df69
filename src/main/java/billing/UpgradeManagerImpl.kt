/*
 * Tracks whether the premium upgrade is held, from the billing library's owned purchases or a
 * stored grant, and reports the resulting version to the listener. start and refresh go through
 * connect, which reuses or builds one BillingClient and waits for its connection before querying;
 * keepOwned then records the purchase token and notifyChangedVersion reports only a changed
 * version. purchase looks up the product and launches the store's flow, whose outcome returns
 * through onPurchasesUpdated and triggers another refresh. Set the listener before start so the
 * first report reaches it; release drops the client, and the next connect builds a new one.
 */
package billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.cydaren.scrabbleexpert.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import common.UpgradeManager
import util.message
import util.negativeButton
import util.positiveButton
import util.show
import util.showToast
import util.title

/**
 * The premium upgrade bought from Google Play, or granted by the pro app's switch. The version is
 * upgradeVersion while the store's last answer in this process held the purchase or a grant is
 * kept, else 0. Every instance (MainActivity's and util.upgradeManager's) shares both; the store's
 * answer is held in memory only, and each start() asks the store again.
 */
class UpgradeManagerImpl(private val activity: Activity, private val upgradeVersion: Int) :
    UpgradeManager, PurchasesUpdatedListener {
    /**
     * Only the presence of the grant key is ever checked, never the token's value, and unlike the
     * store's answer it survives a restart.
     */
    private val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private var listener: UpgradeManager.Listener? = null
    private var billingClient: BillingClient? = null
    /**
     * Null means nothing has been reported yet, so the next notifyChangedVersion always reports,
     * even a version of 0.
     */
    private var reportedVersion: Int? = null

    override fun setListener(listener: UpgradeManager.Listener) {
        this.listener = listener
    }

    override fun start() {
        // Clearing this makes every start end in a report: with no purchase found, 0 differs from
        // null and onVersion(0) is called.
        reportedVersion = null
        refresh(true)
    }

    override fun refresh(notify: Boolean) {
        // Both the success path and the setup-failure path notify, so the listener hears a version
        // even when the store can't be reached; on failure the last known purchase stays as it
        // was.
        connect({ client ->
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            client.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    keepOwned(client, purchases)
                }
                if (notify) notifyChangedVersion()
            }
        }, { if (notify) notifyChangedVersion() })
    }

    override fun release() {
        billingClient?.endConnection()
        // With the field cleared, the next connect builds and connects a new client.
        billingClient = null
    }

    override fun purchase(activity: Activity) {
        connect({ client ->
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.INAPP).build()
            val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            client.queryProductDetailsAsync(params) { result, details ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    tellFailure(result)
                    return@queryProductDetailsAsync
                }
                val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details[0]).build())
                ).build()
                // This returns once the flow has started; the purchase's own result arrives later
                // in onPurchasesUpdated.
                val launched = client.launchBillingFlow(activity, flow)
                if (launched.responseCode != BillingClient.BillingResponseCode.OK) tellFailure(launched)
            }
        }, { tellFailure(it) })
    }

    override fun removeAds() {
        purchase(activity)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            // Success queries the store again rather than reading the list passed in, so keepOwned
            // acknowledges the purchase and the change is reported.
            BillingClient.BillingResponseCode.OK -> refresh(true)
            // Cancelling is silent: no toast and no refresh.
            BillingClient.BillingResponseCode.USER_CANCELED -> {}
            else -> tellFailure(billingResult)
        }
    }

    override fun grantUpgrade(token: String) {
        // apply writes the file in the background, but the preferences' memory copy changes at
        // once, so isUpgraded is already true when the listener is called.
        preferences.edit().putString(KEY_GRANT, token).apply()
        notifyVersion()
    }

    override fun isUpgraded(): Boolean = preferences.contains(KEY_GRANT) || ownedPurchase != null

    override fun getVersion(): Int = if (isUpgraded()) upgradeVersion else 0

    override fun getEdition(): Int = getVersion()

    override fun isUpgradeAvailable(): Boolean = !isUpgraded()

    override fun isRewardAllowed(): Boolean = !isUpgraded()

    override fun showUpgrade() {
        MaterialAlertDialogBuilder(activity).show {
            title(R.string.get_premium)
            message(activity.getString(R.string.upgrade_info))
            positiveButton(R.string.get_premium) { purchase(activity) }
            negativeButton(R.string.later)
        }
    }

    private fun connect(onReady: (BillingClient) -> Unit, onFailed: (BillingResult) -> Unit) {
        val client = billingClient
            ?: BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
        billingClient = client
        if (client.isReady) {
            onReady(client)
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    onReady(client)
                } else {
                    Log.w(TAG, "Billing setup failed: ${billingResult.debugMessage}")
                    onFailed(billingResult)
                }
            }

            // The connection is not restarted here; the next connect sees the client is not ready
            // and starts it again.
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected")
            }
        })
    }

    /** Keeps the token of the owned, completed purchase of the upgrade, or forgets it. */
    private fun keepOwned(client: BillingClient, purchases: List<Purchase>) {
        // A pending purchase does not count, so the upgrade stays off until the payment completes.
        val owned = purchases.firstOrNull {
            PRODUCT_ID in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }
        if (owned == null) {
            ownedPurchase = null
            return
        }
        ownedPurchase = owned.purchaseToken
        // The acknowledgement's result is only logged; the upgrade counts as owned either way.
        if (!owned.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(owned.purchaseToken).build()
            client.acknowledgePurchase(params) { Log.d(TAG, "Acknowledged: ${it.responseCode}") }
        }
    }

    /** Reports the version only when it differs from the one this instance last reported. */
    private fun notifyChangedVersion() {
        // For example, with 5 reported and the purchase still owned, 5 equals 5 and the listener
        // is not called again.
        if (getVersion() != reportedVersion) notifyVersion()
    }

    private fun notifyVersion() {
        val version = getVersion()
        reportedVersion = version
        listener?.onVersion(version)
    }

    private fun tellFailure(result: BillingResult) {
        Log.w(TAG, "Purchase failed (${result.responseCode}): ${result.debugMessage}")
        showToast(activity, activity.getString(R.string.purchase_unavailable, result.debugMessage))
    }

    companion object {
        private const val TAG = "UpgradeManager"
        private const val PREFERENCES = "upgrade"
        private const val KEY_GRANT = "grant"
        /**
         * Held in the companion, so every instance in the process sees the same purchase and it is
         * lost when the process ends.
         */
        private var ownedPurchase: String? = null
        private const val PRODUCT_ID = "premium_upgrade"
    }
}
