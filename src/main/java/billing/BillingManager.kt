/*
 * Wraps one Google Play BillingClient in a singleton that publishes purchase and SKU data through
 * LiveData. init must run first to build the client, then startConnection connects it, and the
 * query and launch calls feed asynchronous listeners. Each listener drops non-OK results and posts
 * the list to a private MutableLiveData. That value is exposed through a distinctUntilChanged
 * view, so observers see only changed values. Acknowledgements requested while disconnected wait
 * in a shared stack, and the connection callback drains it once setup succeeds, then reports the
 * connection through billingConnected.
 */
package billing

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.util.Stack

/**
 * Central of control over the Google billing service.
 */
object BillingManager {

    /**
     * Set only by init, so any call that touches the client before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    private const val SUB_APPLICATION_SKU = "sub_application"

    private const val UNLOCK_FULL_VERSION_SKU = "unlock_full_version"

    private const val UNLOCK_COMBINED_SKU = "unlock_combined"

    /**
     * Product ids that count as a one-time unlock. The subscription id is checked separately in
     * isSubPurchase.
     */
    private val unlockSkus = arrayListOf(
        UNLOCK_FULL_VERSION_SKU,
        UNLOCK_COMBINED_SKU
    )

    /**
     * Unacknowledged purchases queued while the client is not ready. PurchaseConsumer pops them
     * after setup, so the last one queued is acknowledged first.
     */
    private val pendingPurchases = Stack<Purchase>()

    /**
     * Billing connection status.
     */
    val billingConnected = MutableLiveData<Boolean>()

    /**
     * Purchases of type 'inapp'.
     */
    val hasBilling: LiveData<List<Purchase>>
        get() = hasBillingLive

    /**
     * Purchases of type 'subs'.
     */
    val hasSubs: LiveData<List<Purchase>>
        get() = hasSubsLive

    /**
     * Purchases reported by the update listener.
     */
    val purchases: LiveData<List<Purchase>>
        get() = livePurchases

    /**
     * Queried SKU details.
     */
    val skuDetails = MutableLiveData<List<SkuDetails>>()

    /**
     * Builds the billing client.
     *
     * @param context context used to build the client
     */
    fun init(context: Context) {
        billingClient = buildBillingClient(context)
    }

    private fun hasUnlockSku(purchase: Purchase): Boolean {
        // True when any product id in the purchase is one of the unlock ids; a purchase of
        // "unlock_combined" matches.
        return purchase.products.any { it in unlockSkus }
    }

    /**
     * Do you have an 'unlock' or the subscription?
     *
     * @param listPurchase List of purchases
     * @return whether any purchase is an 'unlock' or the subscription
     */
    fun hasUnlockPurchase(listPurchase: List<Purchase>): Boolean {
        // Purchase state is checked before the product ids. An "unlock_full_version" purchase in
        // PENDING state yields false, and the same purchase in PURCHASED state yields true.
        return listPurchase.any { purchase: Purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                (hasUnlockSku(purchase) || isSubPurchase(purchase))
        }
    }

    /**
     * Is the billing connected?
     *
     * @return whether billing is active
     */
    fun isReady(): Boolean {
        // Reads the client's live connection state; acknowledge uses it to decide whether to
        // queue.
        return billingClient.isReady
    }

    /**
     * Does the purchase contain the subscription?
     *
     * @return whether the purchase contains the subscription SKU
     */
    fun isSubPurchase(purchase: Purchase): Boolean {
        // Exact match on the single subscription id; other subscription products are not
        // recognized.
        return purchase.products.any { it == SUB_APPLICATION_SKU }
    }

    /**
     * Build a listener to respond to purchase updates.
     *
     * @return an instance of the listener
     */
    private fun createUpdateListener(): PurchasesUpdatedListener {
        // Receives the outcomes of flows started by launchBillingFlow. The nullable list is
        // forwarded unchanged, so a null can reach purchasesUpdated.
        return PurchasesUpdatedListener { billingResult: BillingResult, list: List<Purchase>? ->
            onPurchasesUpdated(billingResult,
                list)
        }
    }

    /**
     * Connects [BillingClient] to Google Play if it is not ready.
     */
    fun startConnection() {
        // Skips reconnecting when already ready. The shared lazy consumeListener handles the setup
        // result.
        if (!isReady()) billingClient.startConnection(consumeListener)
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails): BillingResult {
        // The returned result covers only starting the flow; the final purchase arrives later
        // through the update listener and the purchases stream.
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        return billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    fun acknowledge(purchase: Purchase) {
        // When disconnected, an already acknowledged purchase is dropped and any other is queued.
        // A reconnect is then requested in both cases.
        if (!isReady()) {
            if (!purchase.isAcknowledged)
                pendingPurchases.add(purchase)

            // startConnection returns Unit, so this only ends the method after the reconnect
            // request.
            return startConnection()
        }

        // Only purchased and not yet acknowledged purchases are sent; pending or already
        // acknowledged ones are ignored here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            !purchase.isAcknowledged
        ) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // The outcome is only logged by acknowledgeListener; a failed acknowledgement is not
            // retried here.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener)
        }
    }

    /**
     * Initiate a request to retrieve subscriptions.
     */
    fun queryActiveSubs() {
        // Query for subscriptions
        val skuList: MutableList<String> = ArrayList()
        // Only the subscription id is requested, so skuDetails holds at most its details.
        skuList.add(SUB_APPLICATION_SKU)
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        // The response lands in skuDetails through onSkuDetailsResponse.
        billingClient.querySkuDetailsAsync(params, createSkuListener())
    }

    /**
     * Initiate a request to retrieve purchases.
     */
    fun queryPurchases() {
        // Query for 'inapp' purchases
        val inAppParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.SkuType.INAPP)
            .build()

        // The two queries run independently; the in-app result goes to hasBilling and the
        // subscription result goes to hasSubs.
        billingClient.queryPurchasesAsync(inAppParams, createInAppListener())


        /* Query for 'subs' purchases */
        val subParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.queryPurchasesAsync(subParams, createSubsListener())
    }

    private fun createInAppListener(): PurchasesResponseListener {
        return PurchasesResponseListener { billingResult: BillingResult, list: List<Purchase> ->
            onPurchasesInAppResponse(billingResult,
                list)
        }
    }

    private fun createSubsListener(): PurchasesResponseListener {
        return PurchasesResponseListener { billingResult: BillingResult, list: List<Purchase> ->
            onPurchasesSubsResponse(billingResult,
                list)
        }
    }

    private fun createSkuListener(): SkuDetailsResponseListener {
        return SkuDetailsResponseListener { billingResult: BillingResult, list: List<SkuDetails>? ->
            onSkuDetailsResponse(billingResult,
                list)
        }
    }

    private fun onPurchasesInAppResponse(billingResult: BillingResult, list: List<Purchase>) {
        // A failed query leaves the previous value in place instead of posting an empty list.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return

        Log.d(
            "BillingManager",
            "getPurchasesInAppResponseListener() called with: billingResult = $billingResult, " +
                    "list = ${list.joinToString(transform = { it.products.joinToString() })}",
        )
        // postValue is used because the listener may run off the main thread.
        billingReadyUpdated.postValue(list)
    }

    private fun onPurchasesSubsResponse(billingResult: BillingResult, list: List<Purchase>) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return

        Log.d(
            "BillingManager",
            "getPurchasesSubsResponseListener() called with: billingResult = $billingResult, " +
                    "list = ${list.joinToString(transform = { it.products.joinToString() })}",
        )
        subsUpdated.postValue(list)
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // A non-OK result, including a user cancellation, posts nothing.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return

        purchasesUpdated.postValue(list)
    }

    private fun onSkuDetailsResponse(billingResult: BillingResult, list: List<SkuDetails>?) {
        // On success the list, which may be null, replaces the previous details.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return

        skuDetails.postValue(list)
    }

    private fun buildBillingClient(context: Context): BillingClient {
        // enablePendingPurchases lets purchases arrive in PENDING state, which the PURCHASED
        // checks in hasUnlockPurchase and acknowledge filter out.
        return BillingClient.newBuilder(context)
            .setListener(createUpdateListener())
            .enablePendingPurchases()
            .build()
    }

    private fun createConsumer(): BillingClientStateListener = PurchaseConsumer()

    /**
     * Object properties initialize in declaration order, so each source MutableLiveData must stay
     * above the distinctUntilChanged view built from it.
     */
    private val purchasesUpdated = MutableLiveData<List<Purchase>>()

    /**
     * Drops an update that equals the previous value, so observers do not get repeated identical
     * lists.
     */
    private val livePurchases: LiveData<List<Purchase>> =
        Transformations.distinctUntilChanged(purchasesUpdated)

    private val billingReadyUpdated = MutableLiveData<List<Purchase>>()

    private val hasBillingLive: LiveData<List<Purchase>> =
        Transformations.distinctUntilChanged(billingReadyUpdated)

    private val subsUpdated = MutableLiveData<List<Purchase>>()

    private val hasSubsLive: LiveData<List<Purchase>> =
        Transformations.distinctUntilChanged(subsUpdated)

    /**
     * Logs the result of [BillingClient.acknowledgePurchase].
     */
    private val acknowledgeListener: AcknowledgePurchaseResponseListener by lazy(LazyThreadSafetyMode.NONE) {
        // Created on first use without synchronization because of LazyThreadSafetyMode.NONE.
        AcknowledgePurchaseResponseListener { billingResult ->
            Log.d(
                "BillingManager",
                "acknowledgePurchaseResponseListener called with: billingResult = $billingResult"
            )
        }
    }

    private val consumeListener: BillingClientStateListener by lazy(LazyThreadSafetyMode.NONE) {
        createConsumer()
    }

    /**
     * Connection callback that drains pendingPurchases and then sets billingConnected.
     */
    private class PurchaseConsumer : BillingClientStateListener {

        /**
         * Handles the result of [BillingClient.startConnection]: once connected,
         * acknowledges the queued purchases and reports the connection.
         */
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val ok = BillingClient.BillingResponseCode.OK

            // A failed setup leaves the queue intact and posts no connection status.
            if (billingResult.responseCode != ok) return

            if (pendingPurchases.isNotEmpty()) {
                // Pops until the stack is empty. If acknowledge finds the client not ready again,
                // it pushes the purchase back and requests another connection.
                var pending: Purchase? = pendingPurchases.pop()

                while (pending != null) {
                    acknowledge(pending)

                    pending = if (pendingPurchases.isEmpty()) null else pendingPurchases.pop()
                }
            }

            // Posted only after a successful setup; nothing here ever posts false.
            billingConnected.postValue(true)
        }

        /**
         * Disconnection takes no action, so a later startConnection or acknowledge call must
         * reconnect.
         */
        override fun onBillingServiceDisconnected() {
        }
    }
}
