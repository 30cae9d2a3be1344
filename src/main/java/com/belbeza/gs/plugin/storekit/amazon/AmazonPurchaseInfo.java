package com.belbeza.gs.plugin.storekit.amazon;

import com.amazon.device.iap.model.Receipt;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.google.GooglePurchaseState;
import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

/**
 * An Amazon receipt. Its receipt id serves as order id and as the token of its fulfillment.
 */
public class AmazonPurchaseInfo implements IPurchaseInfo {
    private final Receipt receipt;

    public AmazonPurchaseInfo(Receipt receipt) {
        this.receipt = receipt;
    }

    @Override
    public String getResponseData() {
        return receipt.toJSON().toString();
    }

    @Override
    public String getProductId() {
        return receipt.getSku();
    }

    @Override
    public String getOrderId() {
        return receipt.getReceiptId();
    }

    @Override
    public String getPurchaseToken() {
        return receipt.getReceiptId();
    }

    /**
     * Cancelled receipts are not kept, so the state is always PURCHASED.
     */
    @Override
    public StorekitReceiptData getPurchaseData() {
        StorekitReceiptData data = new StorekitReceiptData();
        data.productId = receipt.getSku();
        data.orderId = receipt.getReceiptId();
        data.purchaseToken = receipt.getReceiptId();
        data.purchaseTime = receipt.getPurchaseDate().getTime();
        data.purchaseState = GooglePurchaseState.PURCHASED.getValue();
        return data;
    }
}
