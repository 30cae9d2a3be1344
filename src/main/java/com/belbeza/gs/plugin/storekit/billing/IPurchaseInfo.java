package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

/**
 * A store's receipt of one purchase.
 */
public interface IPurchaseInfo {
    /** The receipt as the store sent it. */
    String getResponseData();

    String getProductId();

    String getOrderId();

    /** The token that consuming or acknowledging the purchase needs. */
    String getPurchaseToken();

    /** A new copy of the receipt's data on each call. */
    StorekitReceiptData getPurchaseData();
}
