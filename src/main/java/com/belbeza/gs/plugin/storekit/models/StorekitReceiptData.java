package com.belbeza.gs.plugin.storekit.models;

/**
 * What a purchase receipt holds, as the store's purchase JSON names it, with the subscription's
 * expiration dates that StorekitReceipt works out. Times are in milliseconds.
 */
public class StorekitReceiptData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String purchaseToken;
    public boolean acknowledged;
    public long subscriptionExpirationDate;
    public long subscriptionFreeTrialExpirationDate;
}
