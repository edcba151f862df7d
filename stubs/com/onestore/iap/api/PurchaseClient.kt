// Stand-in for the OneStore in-app purchase SDK. It connects at once and knows only the products
// and owned purchases that a test's own calls give it. Its payment screen (StoreActivity) answers
// as cancelled by the user unless a test's own call has approved that product; an approved
// purchase becomes owned, consuming removes it, and every query answers from that state. The
// login screen's answer is passed on, and the update flow starts the store's update screen.
package com.onestore.iap.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

object IapEnum
{
    enum class ProductType(val type: String) { IN_APP("inapp") }
}

class IapResult(val code: Int, val description: String?)
{
    override fun toString() = "IapResult: $code $description"
}

class ProductDetail(val productId: String, val title: String, val price: String)

class PurchaseData(val purchaseData: String, val signature: String)
{
    val productId: String = JSONObject(purchaseData).optString("productId")
}

class PurchaseClient(private val context: Context, private val base64PublicKey: String?)
{
    interface ServiceConnectionListener
    {
        fun onConnected()
        fun onDisconnected()
        fun onErrorNeedUpdateException()
    }

    interface ErrorListener
    {
        fun onErrorRemoteException()
        fun onErrorSecurityException()
        fun onErrorNeedUpdateException()
        fun onError(result: IapResult)
    }

    interface QueryProductsListener : ErrorListener { fun onSuccess(productDetails: List<ProductDetail>) }
    interface BillingSupportedListener : ErrorListener { fun onSuccess() }
    interface QueryPurchaseListener : ErrorListener { fun onSuccess(purchaseDataList: List<PurchaseData>, productType: String) }
    interface PurchaseFlowListener : ErrorListener { fun onSuccess(purchaseData: PurchaseData) }
    interface ConsumeListener : ErrorListener { fun onSuccess(purchaseData: PurchaseData) }
    interface LoginFlowListener : ErrorListener { fun onSuccess() }

    companion object
    {
        internal val products = LinkedHashMap<String, ProductDetail>()
        internal val owned = LinkedHashMap<String, PurchaseData>()
        internal val approved = HashSet<String>()

        /** A test's own call: the store sells this product. */
        @JvmStatic
        fun addProduct(product: ProductDetail)
        {
            products[product.productId] = product
        }

        /** A test's own call: the user owns this purchase already. */
        @JvmStatic
        fun addOwnedPurchase(purchase: PurchaseData)
        {
            owned[purchase.productId] = purchase
        }

        /** A test's own call: the user pays for the next purchase of this product. */
        @JvmStatic
        fun approvePurchase(productId: String)
        {
            approved.add(productId)
        }

        /** A test's own call: an empty store. */
        @JvmStatic
        fun reset()
        {
            products.clear(); owned.clear(); approved.clear()
        }

        @JvmStatic
        fun launchUpdateOrInstallFlow(activity: Activity)
        {
            activity.startActivity(Intent("com.onestore.iap.api.UPDATE_OR_INSTALL"))
        }
    }

    private var purchaseFlowListener: PurchaseFlowListener? = null
    private var loginFlowListener: LoginFlowListener? = null

    /**
     * Calls onConnected within this call, where the OneStore SDK binds to the store service first
     * and answers later.
     */
    fun connect(listener: ServiceConnectionListener) = listener.onConnected()

    fun terminate()
    {
        purchaseFlowListener = null
        loginFlowListener = null
    }

    fun queryProductsAsync(apiVersion: Int, productIds: List<String>, productType: String, listener: QueryProductsListener) =
        listener.onSuccess(productIds.mapNotNull { products[it] })

    fun isBillingSupportedAsync(apiVersion: Int, listener: BillingSupportedListener) = listener.onSuccess()

    fun queryPurchasesAsync(apiVersion: Int, productType: String, listener: QueryPurchaseListener) =
        listener.onSuccess(ArrayList(owned.values), productType)

    fun consumeAsync(apiVersion: Int, purchaseData: PurchaseData, listener: ConsumeListener)
    {
        if (owned.remove(purchaseData.productId) != null) listener.onSuccess(purchaseData)
        else listener.onError(IapResult(8, "Item not owned"))
    }

    fun launchPurchaseFlowAsync(apiVersion: Int, activity: Activity, requestCode: Int, productId: String, productName: String?,
                                productType: String, payload: String?, gameUserId: String?, promotionApplicable: Boolean,
                                listener: PurchaseFlowListener): Boolean
    {
        purchaseFlowListener = listener
        activity.startActivityForResult(Intent(activity, StoreActivity::class.java)
            .putExtra("productId", productId).putExtra("payload", payload), requestCode)
        return true
    }

    fun launchLoginFlowAsync(apiVersion: Int, activity: Activity, requestCode: Int, listener: LoginFlowListener): Boolean
    {
        loginFlowListener = listener
        // StoreActivity answers a login with code 0 at once and shows no screen, so the login
        // always succeeds, unlike the store's login screen.
        activity.startActivityForResult(Intent(activity, StoreActivity::class.java), requestCode)
        return true
    }

    fun handlePurchaseData(data: Intent?): Boolean
    {
        val listener = purchaseFlowListener ?: return false
        val result = answerOf(data) ?: return false
        // The signature is not checked against base64PublicKey, so onErrorSecurityException is
        // never called, where the OneStore SDK verifies it and reports a mismatch there.
        if (result.code == 0) listener.onSuccess(PurchaseData(data!!.getStringExtra("purchaseData")!!, data.getStringExtra("signature")!!))
        else listener.onError(result)
        return true
    }

    fun handleLoginData(data: Intent?): Boolean
    {
        val listener = loginFlowListener ?: return false
        val result = answerOf(data) ?: return false
        if (result.code == 0) listener.onSuccess() else listener.onError(result)
        return true
    }

    private fun answerOf(data: Intent?): IapResult? =
        if (data == null || !data.hasExtra("responseCode")) null
        else IapResult(data.getIntExtra("responseCode", 0), data.getStringExtra("description"))
}

/**
 * The store's payment screen, for a productId, and its login screen, where the user logs in.
 */
class StoreActivity : Activity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val productId = intent.getStringExtra("productId")
        val answer = Intent().putExtra("responseCode", 0)
        // No payment screen is shown: the answer rests only on an earlier approvePurchase call,
        // and one purchase uses that approval up.
        if (productId != null && PurchaseClient.approved.remove(productId))
        {
            val json = JSONObject()
                .put("orderId", UUID.randomUUID().toString())
                .put("packageName", packageName)
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("developerPayload", intent.getStringExtra("payload"))
                .toString()
            // A SHA-256 digest of the JSON, not an RSA signature made with the store's key, so
            // checking it against the app's public key fails.
            val signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.toByteArray()), Base64.NO_WRAP)
            PurchaseClient.addOwnedPurchase(PurchaseData(json, signature))
            answer.putExtra("purchaseData", json).putExtra("signature", signature)
        }
        else if (productId != null)
        {
            answer.putExtra("responseCode", 1).putExtra("description", "User canceled")
        }
        setResult(RESULT_OK, answer)
        finish()
    }
}
