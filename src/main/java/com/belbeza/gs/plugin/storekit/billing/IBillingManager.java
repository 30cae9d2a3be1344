/*
 * Declares the store billing contract. A caller connects with initialize, then loads, buys,
 * consumes or checks products. Most outcomes arrive later through the nested IBillingHandler
 * callbacks rather than as return values, so a caller needs a handler in place before starting any
 * operation.
 */
package com.belbeza.gs.plugin.storekit.billing;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.util.List;

public interface IBillingManager {

    void initialize();
    void endConnection();

    boolean isOneTimePurchaseSupported();
    boolean isSubscribed(String productId);

    void purchase(Activity activity, final ISkuDetails product);
    boolean loadOwnedPurchases();

    void consumePurchase(ISkuDetails product, String purchaseToken);
    /**
     * Returns nothing: the answer is delivered through onSubscriptionChecked on the handler.
     */
    void isSubscriptionActive(final String subscriptionProductId);

    @Nullable
    IPurchaseInfo getPurchaseInfo(final String productId);
    @Nullable
    IPurchaseInfo getSubscriptionPurchaseInfo(final String productId);
    @Nullable
    ISkuDetails getPurchaseListingDetails(String productId);
    @Nullable
    List<ISkuDetails> getPurchaseListingDetails(List<String> productIds);

    /**
     * Takes the product ids as batches, one list of batches per product type; the combined details
     * arrive through onAsyncProductsDetailsLoaded.
     */
    void getSkuDetailsAsync(List<List<String>> managedSkusMain, List<List<String>> subscriptionSkusMain);
    void setReceiptValidation(boolean validate);

    boolean verifyPurchase(IPurchaseInfo purchaseInfo);

    /**
     * Receives the asynchronous results of the manager: setup, owned-purchase loading, purchases,
     * product details, subscription checks and consumption, each with a matching error callback.
     */
    interface IBillingHandler {

        void onBillingInitialized();
        void onBillingInitializeFail(final int responseCode, final Throwable error);

        void onPurchasesLoaded();

        void onProductPurchased(String productId, final IPurchaseInfo details, boolean updated);
        void onBillingError(final int result, final String reason, final Throwable error);
        void onAsyncProductsDetailsLoaded(List<ISkuDetails> prodDetails);

        void onSubscriptionChecked(final String subscriptionProductId, final boolean isSubscribed);
        void onAsyncProductConsumed(final String item, final String purchaseToken);
        void onConsumeError(int result, String productId, String purchaseToken, Throwable error);

    }
}
