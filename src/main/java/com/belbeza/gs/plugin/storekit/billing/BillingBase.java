/*
 * Holds the state shared by the store-specific billing managers: receipts of one-time purchases,
 * receipts of subscriptions and loaded product details, each in a synchronized map keyed by
 * product id. The locking matters because store callbacks and game calls can reach these maps from
 * different threads. Subclasses fill the maps, while the report helpers turn a code, an optional
 * message and a cause into one of the billing handler's three failure callbacks.
 */
package com.belbeza.gs.plugin.storekit.billing;

import android.content.Context;

import com.belbeza.gs.plugin.storekit.AnalyticsProbe;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the billing managers share: the receipts and product details they have loaded, and the
 * reports of their errors to the billing handler.
 */
public abstract class BillingBase {

    /**
     * Shared with subclasses so that they can record values for the probe's error reports.
     */
    protected final AnalyticsProbe probe;
    protected final IBillingManager.IBillingHandler eventHandler;
    protected final Map<String, IPurchaseInfo> purchaseReceipts = Collections.synchronizedMap(new HashMap<String, IPurchaseInfo>());
    protected final Map<String, IPurchaseInfo> subscriptionsReceipts = Collections.synchronizedMap(new HashMap<String, IPurchaseInfo>());
    protected final Map<String, ISkuDetails> loadedProductsDetails = Collections.synchronizedMap(new HashMap<String, ISkuDetails>());
    private final Context context;

    protected BillingBase(Context context, IBillingManager.IBillingHandler eventHandler, AnalyticsProbe probe) {
        this.context = context;
        this.eventHandler = eventHandler;
        this.probe = probe;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * True for one-time products, consumable or not, whose receipts go with purchaseReceipts; false
     * for subscriptions.
     */
    protected boolean isSkuConsumable(String productId) {
        // An unknown product counts as one-time: an id never loaded returns true, while a loaded
        // Subscription returns false.
        ISkuDetails details = loadedProductsDetails.get(productId);
        return details == null || details.getProductType() != StorekitProduct.StorekitProductType.Subscription;
    }

    protected void reportInitializeError(int responseCode, Throwable error) {
        eventHandler.onBillingInitializeFail(responseCode, error);
    }

    /**
     * Wraps the message and the cause into one Exception, so the handler gets a single Throwable
     * even when error is null.
     */
    protected void reportInitializeError(int responseCode, String message, Throwable error) {
        reportInitializeError(responseCode, new Exception(message, error));
    }

    protected void reportBillingError(int responseCode, String productId) {
        reportBillingError(responseCode, productId, null);
    }

    protected void reportBillingError(int responseCode, String productId, Throwable error) {
        eventHandler.onBillingError(responseCode, productId, error);
    }

    protected void reportBillingError(int responseCode, String productId, String message, Throwable error) {
        reportBillingError(responseCode, productId, new Exception(message, error));
    }

    protected void reportConsumeError(int responseCode, String productId, String purchaseToken) {
        reportConsumeError(responseCode, productId, purchaseToken, null);
    }

    protected void reportConsumeError(int responseCode, String productId, String purchaseToken, Throwable error) {
        eventHandler.onConsumeError(responseCode, productId, purchaseToken, error);
    }

    /**
     * Same wrapping as for initialize errors; the overloads without a message pass the cause,
     * possibly null, straight through.
     */
    protected void reportConsumeError(int responseCode, String productId, String purchaseToken, String message, Throwable error) {
        reportConsumeError(responseCode, productId, purchaseToken, new Exception(message, error));
    }
}
