/*
 * Wraps a Play Billing Purchase as the plugin's IPurchaseInfo. The constructor copies the
 * purchase's SKU, original JSON, signature, order id, token, time and state into final fields. It
 * also records the state on the analytics probe. getPurchaseData parses the kept JSON into
 * StorekitReceiptData and then overwrites its purchaseState with the state the billing client
 * gave.
 */
package com.belbeza.gs.plugin.storekit.google;

import com.android.billingclient.api.Purchase;
import com.belbeza.gs.plugin.storekit.AnalyticsProbe;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;
import com.google.gson.Gson;

import java.util.Date;

/**
 * A Play purchase: its signed JSON, its signature, and what the manager checks of it.
 */
public class GooglePurchaseInfo implements IPurchaseInfo {
    /**
     * One Gson instance is shared by every purchase, since a built Gson can be used from several
     * threads.
     */
    private static final Gson gson = new Gson();

    public final String productId;
    public final String responseData;
    public final String signature;
    public final String orderId;
    public final String purchaseToken;
    public final Date purchaseDate;
    /**
     * Has no getter, so it reaches callers only through getPurchaseData.
     */
    private final int purchaseState;

    public GooglePurchaseInfo(Purchase purchase, AnalyticsProbe probe) {
        productId = purchase.getSku();
        responseData = purchase.getOriginalJson();
        signature = purchase.getSignature();
        orderId = purchase.getOrderId();
        purchaseToken = purchase.getPurchaseToken();
        // getPurchaseTime is in epoch milliseconds, the unit Date takes.
        purchaseDate = new Date(purchase.getPurchaseTime());
        purchaseState = purchase.getPurchaseState();
        // The key carries the product id, e.g. "purchaseState:coins_100".
        probe.set("purchaseState:" + productId, purchaseState);
    }

    @Override
    public String getResponseData() {
        return responseData;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * The purchase JSON's fields, with the state as the billing client gives it.
     */
    @Override
    public StorekitReceiptData getPurchaseData() {
        StorekitReceiptData data = gson.fromJson(responseData, StorekitReceiptData.class);
        // Any purchaseState field in the JSON is replaced with the value read from the Purchase at
        // construction.
        data.purchaseState = purchaseState;
        return data;
    }
}
