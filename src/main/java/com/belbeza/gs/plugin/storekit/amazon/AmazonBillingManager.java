/*
 * Talks to the Amazon Appstore's PurchasingService. Each request returns a request id, which the
 * manager files in a map together with what the answer will need. The matching PurchasingListener
 * callback removes that entry and routes the result to the billing handler. initialize registers
 * the listener and asks for user data, and only a successful answer sets initialized, which
 * loadOwnedPurchases, consumePurchase and isOneTimePurchaseSupported check. Receipts land in
 * BillingBase's maps, split by product type, while product details are fetched by blocking on a
 * latch until onProductDataResponse fills them.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.belbeza.gs.plugin.storekit.AnalyticsProbe;
import com.belbeza.gs.plugin.storekit.billing.BillingBase;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The billing manager of the Amazon Appstore. The Appstore answers each request through the
 * PurchasingListener on the main thread; response codes are those of the Google manager, so that
 * Storekit maps them the same way.
 */
public class AmazonBillingManager extends BillingBase implements IBillingManager, PurchasingListener {

    private static final String LOG_TAG = "gs.Storekit.ABM";
    /**
     * Upper bound on how long getPurchaseListingDetails blocks for one batch of product data.
     */
    private static final long PRODUCT_DATA_TIMEOUT_SECONDS = 30;

    /**
     * Taken from the user data answer and copied into every AmazonSkuDetails built afterwards.
     */
    private String userId;
    private String marketplace;
    /**
     * Set only by a successful user data response; nothing resets it.
     */
    private boolean initialized;
    /** Purchase requests by request id: the product bought. */
    private final Map<String, String> purchaseRequests = new HashMap<>();
    /** Purchase updates requests by request id: the subscription checked, or "" for a load. */
    private final Map<String, String> updatesRequests = new HashMap<>();
    /**
     * Pending product data requests by request id, each holding the latch that its caller waits
     * on.
     */
    private final Map<String, ProductDataRequest> productDataRequests = new HashMap<>();

    /**
     * Hand-off between the waiting caller and the listener: details stay null unless the answer
     * succeeds, and the latch is counted down on every answer, so the waiter wakes either way.
     */
    private static class ProductDataRequest {
        final CountDownLatch answered = new CountDownLatch(1);
        List<ISkuDetails> details;
    }

    /**
     * The products are asked for later, in parts, through getPurchaseListingDetails.
     */
    public AmazonBillingManager(Activity activity, List<String> products, IBillingHandler eventHandler, AnalyticsProbe probe) {
        super(activity, eventHandler, probe);
    }

    @Override
    public void initialize() {
        // The listener is registered first so that this object receives the answer to getUserData.
        PurchasingService.registerListener(getContext(), this);
        PurchasingService.getUserData();
    }

    /**
     * The Appstore keeps no connection to end.
     */
    @Override
    public void endConnection() {
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // On failure initialized stays false, so purchases and owned loads keep refusing; the
        // handler gets onBillingInitializeFail with code 113.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            userId = response.getUserData().getUserId();
            marketplace = response.getUserData().getMarketplace();
            initialized = true;
            eventHandler.onBillingInitialized();
        } else {
            reportInitializeError(113, "Amazon user data unavailable", null);
        }
    }

    @Override
    public boolean isOneTimePurchaseSupported() {
        return initialized;
    }

    @Override
    public boolean isSubscribed(String productId) {
        // Reflects only the receipts held now, as left by the last purchase or purchase updates
        // pass; it asks the Appstore nothing.
        return subscriptionsReceipts.containsKey(productId);
    }

    @Override
    public void purchase(Activity activity, ISkuDetails product) {
        synchronized (purchaseRequests) {
            // The request id maps to the product id, because onPurchaseResponse only gets the id
            // back and must know what was bought.
            purchaseRequests.put(PurchasingService.purchase(product.getProductId()).toString(), product.getProductId());
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        String productId;
        synchronized (purchaseRequests) {
            productId = purchaseRequests.remove(response.getRequestId().toString());
        }
        // Recorded while the probe still collects values, so an exception later in this callback
        // is logged with the status.
        probe.set("purchaseStatus", response.getRequestStatus());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                AmazonPurchaseInfo purchaseInfo = new AmazonPurchaseInfo(response.getReceipt());
                // Subscription receipts go to subscriptionsReceipts and all others to
                // purchaseReceipts, keyed by the requested product id.
                receiptsOf(response.getReceipt()).put(productId, purchaseInfo);
                eventHandler.onProductPurchased(productId, purchaseInfo, false);
                break;
            case INVALID_SKU:
                reportBillingError(-2, productId, "Invalid sku", null);
                break;
            case ALREADY_PURCHASED:
                reportBillingError(7, productId, "Already purchased", null);
                break;
            // Every status not named above lands here with code 6.
            default:
                reportBillingError(6, productId, "Purchase failed", null);
        }
    }

    private Map<String, IPurchaseInfo> receiptsOf(Receipt receipt) {
        return receipt.getProductType() == ProductType.SUBSCRIPTION ? subscriptionsReceipts : purchaseReceipts;
    }

    @Override
    public boolean loadOwnedPurchases() {
        if (!initialized) {
            return false;
        }
        // A reset of true asks for the purchase history from the start; the empty string marks
        // this pass as a load rather than a subscription check.
        requestPurchaseUpdates(true, "");
        return true;
    }

    private void requestPurchaseUpdates(boolean reset, String subscriptionChecked) {
        synchronized (updatesRequests) {
            updatesRequests.put(PurchasingService.getPurchaseUpdates(reset).toString(), subscriptionChecked);
        }
    }

    /**
     * The receipts come in pages; the owned ones replace the receipts held before.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        String subscriptionChecked;
        synchronized (updatesRequests) {
            subscriptionChecked = updatesRequests.remove(response.getRequestId().toString());
        }
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // An empty marker means the request came from loadOwnedPurchases, so the failure
            // becomes an initialize error; a product id means a subscription check, which is
            // answered false.
            if (subscriptionChecked.isEmpty()) {
                reportInitializeError(6, "Purchase updates failed", null);
            } else {
                eventHandler.onSubscriptionChecked(subscriptionChecked, false);
            }
            return;
        }
        for (Receipt receipt : response.getReceipts()) {
            // A cancelled receipt removes the product from its map and any other receipt adds or
            // replaces it, so a later receipt for the same product overrides an earlier one.
            if (receipt.isCanceled()) {
                receiptsOf(receipt).remove(receipt.getSku());
            } else {
                receiptsOf(receipt).put(receipt.getSku(), new AmazonPurchaseInfo(receipt));
            }
        }
        // Further pages continue from where this one ended (reset false) and carry the same
        // marker, so the last page decides which handler call is made.
        if (response.hasMore()) {
            requestPurchaseUpdates(false, subscriptionChecked);
        } else if (subscriptionChecked.isEmpty()) {
            eventHandler.onPurchasesLoaded();
        } else {
            // Example: a check of "sub" ends with onSubscriptionChecked("sub", true) only if a
            // non-cancelled subscription receipt for "sub" is held after the last page.
            eventHandler.onSubscriptionChecked(subscriptionChecked, isSubscribed(subscriptionChecked));
        }
    }

    @Override
    public void consumePurchase(ISkuDetails product, String purchaseToken) {
        // The checks run in order and stop at the first failure: not initialized gives 117, no
        // product gives 118, no token gives 119.
        if (!initialized) {
            reportConsumeError(117, null, purchaseToken);
            return;
        }
        if (null == product || TextUtils.isEmpty(product.getProductId())) {
            reportConsumeError(118, null, purchaseToken);
            return;
        }
        if (TextUtils.isEmpty(purchaseToken)) {
            reportConsumeError(119, product.getProductId(), purchaseToken);
            return;
        }
        // Fulfilling a consumable uses it up; other products stay owned.
        PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);
        // Removing the held receipt makes getPurchaseInfo return null for a consumed product.
        if (product.getProductType() == StorekitProduct.StorekitProductType.Consumable) {
            purchaseReceipts.remove(product.getProductId());
        }
        // Reported right after notifyFulfillment, without waiting for any answer from the
        // Appstore.
        eventHandler.onAsyncProductConsumed(product.getProductId(), purchaseToken);
    }

    @Override
    public void isSubscriptionActive(String subscriptionProductId) {
        // Starts a full purchase updates pass marked with the product id; the result arrives later
        // through onSubscriptionChecked, not as a return value.
        requestPurchaseUpdates(true, subscriptionProductId);
    }

    @Override
    public IPurchaseInfo getPurchaseInfo(String productId) {
        // Holds only the receipts stored so far: null until a purchase or a load has stored one
        // for the product.
        return purchaseReceipts.get(productId);
    }

    @Override
    public IPurchaseInfo getSubscriptionPurchaseInfo(String productId) {
        return subscriptionsReceipts.get(productId);
    }

    @Override
    public ISkuDetails getPurchaseListingDetails(String productId) {
        // Served from the cache that onProductDataResponse fills; null for products not yet
        // fetched.
        return loadedProductsDetails.get(productId);
    }

    /**
     * Waits for the Appstore's answer, which comes on the main thread: call it from another thread.
     * Null when the Appstore fails or does not answer in time.
     */
    @Override
    public List<ISkuDetails> getPurchaseListingDetails(List<String> productIds) {
        ProductDataRequest request = new ProductDataRequest();
        synchronized (productDataRequests) {
            // The request is filed under its id before the wait begins, so the listener can find
            // it; duplicate ids in the list collapse in the set.
            productDataRequests.put(PurchasingService.getProductData(new HashSet<>(productIds)).toString(), request);
        }
        try {
            // On timeout request.details stays null and is returned as is; after an interrupt,
            // whatever is there is returned.
            if (!request.answered.await(PRODUCT_DATA_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.e(LOG_TAG, "No product data for " + productIds);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status so that callers further up can still see it.
            Thread.currentThread().interrupt();
        }
        return request.details;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        ProductDataRequest request;
        synchronized (productDataRequests) {
            request = productDataRequests.remove(response.getRequestId().toString());
        }
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            List<ISkuDetails> details = new ArrayList<>();
            // Each product is both cached in loadedProductsDetails for the single-product lookup
            // and added to this request's list.
            for (Product product : response.getProductData().values()) {
                AmazonSkuDetails skuDetails = new AmazonSkuDetails(product.getSku(), product.getTitle(), product.getDescription(),
                        marketplace, userId, product.getPrice(), product.getProductType());
                loadedProductsDetails.put(product.getSku(), skuDetails);
                details.add(skuDetails);
            }
            request.details = details;
        }
        // Unavailable products are only logged: the caller gets details for the available ones,
        // and nothing marks the rest.
        if (!response.getUnavailableSkus().isEmpty()) {
            Log.w(LOG_TAG, "Unavailable products: " + response.getUnavailableSkus());
        }
        // Counted down on success and failure alike, so the waiting thread returns without sitting
        // out the full timeout.
        request.answered.countDown();
    }

    /**
     * Amazon's details load through getPurchaseListingDetails instead.
     */
    @Override
    public void getSkuDetailsAsync(List<List<String>> managedSkusMain, List<List<String>> subscriptionSkusMain) {
    }

    /**
     * Amazon receipts are verified by the Appstore's receipt verification service, from the game's
     * server, not on the device.
     */
    @Override
    public void setReceiptValidation(boolean validate) {
    }

    @Override
    public boolean verifyPurchase(IPurchaseInfo purchaseInfo) {
        return true;
    }
}
