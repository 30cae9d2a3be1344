// Stand-in for the Amazon Appstore IAP API, which needs the Appstore app, not here (see README). It
// answers from the stand-in store (catalog.json and this device's purchases), asynchronously on the
// main thread as the Appstore does. Payments fail unless a test approves them.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import com.belbeza.stubs.store.Store
import org.json.JSONObject
import java.util.Date
import java.util.Locale

object PurchasingService {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var listener: PurchasingListener
    private lateinit var store: Store
    private lateinit var user: UserData

    @JvmStatic
    fun registerListener(context: Context, purchasingListener: PurchasingListener) {
        listener = purchasingListener
        store = Store(context, "amazon")
        user = UserData(store.userId(), Locale.getDefault().country)
    }

    private fun respond(answer: (RequestId) -> Unit): RequestId {
        val requestId = RequestId()
        main.post { answer(requestId) }
        return requestId
    }

    private fun type(product: JSONObject) = when (product.getString("type")) {
        "consumable" -> ProductType.CONSUMABLE
        "subscription" -> ProductType.SUBSCRIPTION
        else -> ProductType.ENTITLED
    }

    /**
     * Every receipt gets a null cancel date, so none reads as canceled in this stub, whereas the
     * Appstore sets a cancel date on canceled purchases.
     */
    private fun receipt(purchase: JSONObject) = Receipt(
        purchase.getString("purchaseToken"), purchase.getString("productId"),
        type(Store.product(purchase.getString("productId"))), Date(purchase.getLong("purchaseTime")), null
    )

    @JvmStatic
    fun getUserData(): RequestId = respond {
        listener.onUserDataResponse(UserDataResponse(it, UserDataResponse.RequestStatus.SUCCESSFUL, user))
    }

    @JvmStatic
    fun getProductData(skus: Set<String>): RequestId {
        val products = Store.products(skus).associate {
            it.getString("id") to Product(it.getString("id"), type(it), it.getString("title"), it.getString("description"), it.getString("price"))
        }
        return respond {
            listener.onProductDataResponse(
                ProductDataResponse(it, ProductDataResponse.RequestStatus.SUCCESSFUL, products, skus - products.keys)
            )
        }
    }

    @JvmStatic
    fun purchase(sku: String): RequestId {
        var receipt: Receipt? = null
        val status = when {
            Store.product(sku) == null -> PurchaseResponse.RequestStatus.INVALID_SKU
            store.ownedProduct(sku) != null -> PurchaseResponse.RequestStatus.ALREADY_PURCHASED
            else -> store.purchase(sku)?.let { receipt = receipt(it); PurchaseResponse.RequestStatus.SUCCESSFUL }
                ?: PurchaseResponse.RequestStatus.FAILED
        }
        return respond { listener.onPurchaseResponse(PurchaseResponse(it, status, receipt, user)) }
    }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean): RequestId {
        val receipts = store.owned().map(::receipt)
        return respond {
            listener.onPurchaseUpdatesResponse(
                PurchaseUpdatesResponse(it, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, user, false)
            )
        }
    }

    /** A fulfilled consumable is used up; other products stay owned. */
    @JvmStatic
    fun notifyFulfillment(receiptId: String, result: FulfillmentResult) {
        val purchase = store.owned().firstOrNull { it.getString("purchaseToken") == receiptId } ?: return
        if (result == FulfillmentResult.FULFILLED && type(Store.product(purchase.getString("productId"))) == ProductType.CONSUMABLE) {
            store.consume(receiptId)
        } else {
            store.acknowledge(receiptId)
        }
    }
}
