// Stand-in for Play Billing. It connects at once and knows only the products and owned purchases
// that a test's own calls give it; a purchase flow answers as cancelled by the user unless a test's
// own call has approved that product; an approved purchase becomes owned, consuming removes it,
// and every query answers from that state.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?)
{
    object SkuType
    {
        const val INAPP = "inapp"
    }

    object BillingResponseCode
    {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }

    class Builder(private val context: Context)
    {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Builds with no listener and without enablePendingPurchases, where the Play Billing
         * builder throws IllegalArgumentException in both cases.
         */
        fun build() = BillingClient(listener)
    }

    companion object
    {
        private val products = LinkedHashMap<String, SkuDetails>()
        private val owned = ArrayList<Purchase>()
        private val history = ArrayList<PurchaseHistoryRecord>()
        private val approved = HashSet<String>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** A test's own call: the store sells this product. */
        @JvmStatic
        fun addProduct(details: SkuDetails)
        {
            products[details.sku] = details
        }

        /** A test's own call: the user owns this purchase already. */
        @JvmStatic
        fun addOwnedPurchase(purchase: Purchase)
        {
            owned.add(purchase)
            history.add(PurchaseHistoryRecord(purchase.originalJson, purchase.signature))
        }

        /** A test's own call: the user pays for the next purchase of this product. */
        @JvmStatic
        fun approvePurchase(sku: String)
        {
            approved.add(sku)
        }

        /** A test's own call: an empty store. */
        @JvmStatic
        fun reset()
        {
            products.clear(); owned.clear(); history.clear(); approved.clear()
        }
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener)
    {
        // Becomes ready and calls back within this call, where Play Billing binds to the Play
        // Store service and calls back later.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection()
    {
        isReady = false
    }

    /**
     * Returns owned purchases of every type and ignores skuType, where Play Billing gives only
     * purchases of the type asked for.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponseCode.OK, ArrayList(owned))

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener)
    {
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skusList.mapNotNull { products[it] })
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener)
    {
        listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), ArrayList(history))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult
    {
        val sku = params.sku
        // No purchase screen is shown, unlike Play Billing: the outcome rests only on an earlier
        // approvePurchase call, and one purchase uses that approval up.
        if (sku == null || !approved.remove(sku))
        {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            return BillingResult(BillingResponseCode.OK)
        }
        val json = JSONObject()
            .put("orderId", "GPA." + UUID.randomUUID())
            .put("packageName", activity.packageName)
            .put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", "token." + UUID.randomUUID())
            .put("obfuscatedAccountId", params.accountId)
            .toString()
        // Unlike Play Billing, this is a SHA-256 digest of the JSON, not an RSA signature made
        // with the app's key, so checking it against the app's public key fails.
        val signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.toByteArray()), Base64.NO_WRAP)
        val purchase = Purchase(json, signature)
        addOwnedPurchase(purchase)
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener)
    {
        val purchase = owned.firstOrNull { it.purchaseToken == params.purchaseToken }
        val code = if (purchase != null && owned.remove(purchase)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }
}

class BillingResult(val responseCode: Int)

class SkuDetails(originalJson: String)
{
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val price: String = json.optString("price")
    val priceAmountMicros: Long = json.optLong("price_amount_micros")
    val priceCurrencyCode: String = json.optString("price_currency_code")
}

class Purchase(val originalJson: String, val signature: String)
{
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val packageName: String = json.optString("packageName")
    val purchaseToken: String = json.optString("purchaseToken")

    override fun toString() = "Purchase. Json: $originalJson"

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String)

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String?)
{
    class Builder
    {
        private var skus: List<String> = emptyList()
        private var type: String? = null

        fun setSkusList(skus: List<String>) = apply { this.skus = ArrayList(skus) }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object
    {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(private val skuDetails: SkuDetails?, val accountId: String?)
{
    val sku: String?
        get() = skuDetails?.sku

    class Builder
    {
        private var skuDetails: SkuDetails? = null
        private var accountId: String? = null

        fun setSkuDetails(skuDetails: SkuDetails?) = apply { this.skuDetails = skuDetails }
        fun setObfuscatedAccountId(accountId: String?) = apply { this.accountId = accountId }
        fun build() = BillingFlowParams(skuDetails, accountId)
    }

    companion object
    {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String)
{
    class Builder
    {
        private var token = ""

        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object
    {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener
{
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener
{
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface SkuDetailsResponseListener
{
    fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: List<SkuDetails>?)
}

interface PurchaseHistoryResponseListener
{
    fun onPurchaseHistoryResponse(result: BillingResult, records: List<PurchaseHistoryRecord>?)
}

interface ConsumeResponseListener
{
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}
