/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
 * the types and members the app calls, and nothing is charged. It connects at once, gives every product
 * asked for the one price it holds, has no purchases, consumes, and answers every billing flow unpaid
 * (USER_CANCELED) unless a test's own call to setNextFlowPurchaseState has set the next flow's outcome.
 * Every answer arrives on the main looper.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    /**
     * Always succeeds and never calls onBillingServiceDisconnected, whereas Play Billing's
     * connection can fail or drop.
     */
    fun startConnection(listener: BillingClientStateListener) = post {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Always returns an empty list, whatever the type, so nothing owned is ever found. Play
     * Billing returns the user's unconsumed purchases.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), emptyList()) }

    /**
     * Gives one ProductDetails at the fixed PRICE for each product asked for, whatever its ID.
     * Play Billing leaves out products it does not know.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = post {
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), params.productList.map { ProductDetails(PRICE) })
    }

    /**
     * Shows no purchase screen, unlike Play Billing. The outcome is the state set by
     * setNextFlowPurchaseState, which is used once and cleared here.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val state = nextPurchaseState
        nextPurchaseState = null
        post {
            if (state == null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                val purchase = Purchase(state, "token-${System.nanoTime()}")
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) =
        post { listener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken) }

    companion object {
        const val PRICE = "₹199.00"
        private var nextPurchaseState: Int? = null

        /** For tests only: the next billing flow ends in a purchase in this Purchase.PurchaseState. */
        fun setNextFlowPurchaseState(state: Int) {
            nextPurchaseState = state
        }

        fun newBuilder(context: Context) = Builder()

        private fun post(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}

class BillingResult internal constructor(val responseCode: Int) {
    val debugMessage = ""
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class ProductDetails internal constructor(price: String) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String)
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = OneTimePurchaseOfferDetails(price)
}

class Purchase internal constructor(val purchaseState: Int, val purchaseToken: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor() {
        class Builder internal constructor() {
            fun setProductId(productId: String) = this
            fun setProductType(productType: String) = this
            fun build() = Product()
        }
        companion object { fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }
    companion object { fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun build() = ProductDetailsParams()
        }
        companion object { fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }
    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }
    companion object { fun newBuilder() = Builder() }
}
