// Stand-in for the Amazon Appstore IAP API, which needs the Appstore app, not here (see README):
// its requests' answers.
package com.amazon.device.iap.model

import org.json.JSONObject
import java.util.Date
import java.util.UUID

class RequestId internal constructor() {
    private val id = UUID.randomUUID().toString()
    override fun toString() = id
}

enum class ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

enum class FulfillmentResult { FULFILLED, UNAVAILABLE }

class UserData(val userId: String, val marketplace: String)

class Product(val sku: String, val productType: ProductType, val title: String, val description: String, val price: String)

class Receipt(val receiptId: String, val sku: String, val productType: ProductType, val purchaseDate: Date, val cancelDate: Date?) {
    val isCanceled: Boolean
        get() = cancelDate != null

    fun toJSON(): JSONObject = JSONObject()
        .put("receiptId", receiptId)
        .put("sku", sku)
        .put("itemType", productType.name)
        .put("purchaseDate", purchaseDate.time)
        .put("cancelDate", cancelDate?.time ?: JSONObject.NULL)
}

/**
 * These status enums lack the Appstore's NOT_SUPPORTED value, so code handling it is never reached
 * in this stub.
 */
class UserDataResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData?) {
    enum class RequestStatus { SUCCESSFUL, FAILED }
}

class ProductDataResponse(val requestId: RequestId, val requestStatus: RequestStatus, val productData: Map<String, Product>,
                          val unavailableSkus: Set<String>) {
    enum class RequestStatus { SUCCESSFUL, FAILED }
}

class PurchaseResponse(val requestId: RequestId, val requestStatus: RequestStatus, val receipt: Receipt?, val userData: UserData) {
    enum class RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED }
}

class PurchaseUpdatesResponse(val requestId: RequestId, val requestStatus: RequestStatus, val receipts: List<Receipt>,
                              val userData: UserData, private val more: Boolean) {
    fun hasMore() = more

    enum class RequestStatus { SUCCESSFUL, FAILED }
}
