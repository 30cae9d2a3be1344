/*
 * Implements the billing contract on the Google Play Billing client. initialize builds the client
 * and starts the connection, and purchases, consumption, acknowledgement, owned-purchase loading
 * and product-detail queries then all go through that client. Results come back asynchronously:
 * purchase updates are verified, stored in the inherited receipt maps by product id and passed to
 * the event handler, and failures go through the inherited report methods with numeric codes. Most
 * calls first check isInitialized, so initialize must have run and the connection must have
 * finished. Signature and merchant checks both depend on receiptValidation, which is on by
 * default.
 */
package com.belbeza.gs.plugin.storekit.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belbeza.gs.plugin.storekit.AnalyticsProbe;
import com.belbeza.gs.plugin.storekit.billing.BillingBase;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.billing.Security;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The class registers itself as the client's PurchasesUpdatedListener in initialize, so the
 * outcome of every purchase flow arrives in onPurchasesUpdated.
 */
public class GoogleBillingManager extends BillingBase implements IBillingManager, PurchasesUpdatedListener {

    private static final String LOG_TAG = "gs.Storekit.GBM";

    private BillingClient billingClient;
    /**
     * Compared against the order id prefix in checkMerchant; when null, that check always passes.
     */
    private final String developerMerchantId;
    /**
     * Public key handed to Security.verifyPurchase; when null or empty, verifyPurchaseSignature
     * accepts every signature.
     */
    private final String signatureBase64;
    /**
     * Stores only a positive feature check; a false result is checked again on the next call.
     */
    private boolean isSubsSupported;
    private boolean isSubsUpdateSupported;
    /**
     * When false, both verifyPurchaseSignature and checkMerchant accept every purchase.
     */
    private boolean receiptValidation = true;

    /**
     * Only purchases dated between these two bounds get their order id checked against the
     * merchant id.
     */
    private final static Date DATE_MERCHANT_LIMIT_1;
    private final static Date DATE_MERCHANT_LIMIT_2;

    static {
        // Calendar.set with year, month and day keeps the current time of day, so each bound
        // carries the time at which the class was loaded.
        final Calendar calendar = Calendar.getInstance();

        //noinspection MagicConstant
        calendar.set(2012, Calendar.DECEMBER, 5);
        DATE_MERCHANT_LIMIT_1 = calendar.getTime();

        //noinspection MagicConstant
        calendar.set(2015, Calendar.JULY, 21);
        DATE_MERCHANT_LIMIT_2 = calendar.getTime();
    }

    public GoogleBillingManager(
            final Context context,
            final String signatureBase64,
            final String developerMerchantId,
            final IBillingHandler eventHandler,
            final AnalyticsProbe probe) {
        super(context, eventHandler, probe);

        this.developerMerchantId = developerMerchantId;
        this.signatureBase64 = signatureBase64;
    }

    /**
     * False before initialize, and also while the connection setup has not finished.
     */
    private boolean isInitialized() {
        return billingClient != null && billingClient.isReady();
    }

    public void initialize() {
        // Each call puts a freshly built client into the field, and every later call uses that
        // client.
        billingClient = BillingClient.newBuilder(getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // A new client is not yet connected, so startConnection runs; its result arrives in
        // clientStateListener.
        if (!billingClient.isReady()) {
            Log.d(LOG_TAG, "STORE. Starting connection");
            billingClient.startConnection(clientStateListener);
        }
    }

    /**
     * Requires initialize to have run first, because billingClient is used here without a null
     * check.
     */
    public void endConnection(){
        if (billingClient.isReady()) {
            Log.d(LOG_TAG, "STORE. Ending connection");
            billingClient.endConnection();
        }
    }

    /**
     * Turns the setup result into either onBillingInitialized, run inside a probe context, or an
     * initialize error carrying the response code; a null result uses code 116.
     */
    private final BillingClientStateListener clientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (null == billingResult) {
                reportInitializeError(116, null);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                probe.enterContext("onServiceConnected", new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "STORE. Connection success!");
                        eventHandler.onBillingInitialized();
                    }
                });
            } else {
                reportInitializeError(billingResult.getResponseCode(), null);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.e(LOG_TAG, "Service Disconnected");
        }
    };

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        probe.enterContext("onPurchasesUpdated", new Runnable() {
            @Override
            public void run() {
                if (null == billingResult) {
                    probe.set("responseCode", null);
                    reportBillingError(
                            116,
                            getProductIdFromPurchases(purchases),
                            null);
                    return;
                }

                final int responseCode = billingResult.getResponseCode();
                probe.set("responseCode", responseCode);

                // A non-OK code, or OK with a null list, becomes a single error naming the first
                // purchase's product, if there is one.
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        try {

                            final String productId = purchase.getSku();
                            final String purchaseData = purchase.getOriginalJson();
                            final String dataSignature = purchase.getSignature();

                            probe.set("purchaseData", purchaseData);
                            probe.set("dataSignature", dataSignature);

                            // A failed check reports code 102 for this purchase only; the other
                            // purchases in the list are still processed.
                            if (verifyPurchaseSignature(
                                    productId,
                                    purchase.getOriginalJson(),
                                    purchase.getSignature())) {

                                final GooglePurchaseInfo purchaseInfo = new GooglePurchaseInfo(purchase, probe);
                                // Products that the base class treats as consumable go into
                                // purchaseReceipts; every other product goes into
                                // subscriptionsReceipts.
                                final Map<String, IPurchaseInfo> purchaseReceipts = isSkuConsumable(productId)
                                        ? GoogleBillingManager.this.purchaseReceipts
                                        : GoogleBillingManager.this.subscriptionsReceipts;

                                // Must run before put, since it compares against the receipt
                                // stored earlier for the same product id.
                                final boolean updated = checkIsFromStoreUpdate(purchaseReceipts, purchaseInfo);
                                purchaseReceipts.put(productId, purchaseInfo);
                                if ( eventHandler != null ) {
                                    Log.d(LOG_TAG, "Purchase success! " + purchase.getSku());
                                    eventHandler.onProductPurchased(productId, purchaseInfo, updated);
                                }
                            } else {
                                reportBillingError(
                                        102,
                                        productId,
                                        "Public key signature doesn't match!",
                                        null);
                            }
                        } catch (Exception jex) {
                            // Any exception while handling one purchase reports code 110 without a
                            // product id, and the loop moves on to the next purchase.
                            reportBillingError(110, null, jex);
                        }
                    }
                } else {
                    reportBillingError(
                            responseCode,
                            getProductIdFromPurchases(purchases),
                            "ResponseCode: " + responseCode,
                            null);
                }
            }
        });
    }

    /**
     * True only when a receipt for the product already existed in a state other than PURCHASED,
     * such as PENDING, and the new receipt is PURCHASED, as when a pending purchase completes
     * later.
     */
    private boolean checkIsFromStoreUpdate(final Map<String, IPurchaseInfo> purchaseReceipts, final IPurchaseInfo purchaseInfo) {
        final IPurchaseInfo productInfo = purchaseReceipts.get(purchaseInfo.getProductId());
        return productInfo != null &&
                productInfo.getPurchaseData().purchaseState != Purchase.PurchaseState.PURCHASED &&
                purchaseInfo.getPurchaseData().purchaseState == Purchase.PurchaseState.PURCHASED;
    }

    /**
     * Uses only the first purchase; a null or empty list, or a null first entry, gives null.
     */
    private String getProductIdFromPurchases(List<Purchase> purchases) {
        if (purchases != null && !purchases.isEmpty()) {
            final Purchase mainPurchase = purchases.get(0);
            return null != mainPurchase
                    ? mainPurchase.getSku()
                    : null;
        }
        return null;
    }

    @Override
    public ISkuDetails getPurchaseListingDetails(String productId) {
        return null;
    }

    @Override
    public List<ISkuDetails> getPurchaseListingDetails(List<String> productIds) {
        return null;
    }

    @Override
    public void setReceiptValidation(boolean validate) {
        receiptValidation = validate;
    }

    @Override
    public void purchase(final Activity parentActivity, final ISkuDetails product) {

        if (!isInitialized()) {
            reportBillingError(117, null, null);
            return;
        }

        if (null == product || TextUtils.isEmpty(product.getProductId())) {
            reportBillingError(118, null, null);
            return;
        }

        if(product.getProductType() == StorekitProduct.StorekitProductType.Subscription && !isSubsSupported()){
            reportBillingError(115, product.getProductId());
            return;
        }
        try {
            Log.d(LOG_TAG, "purchasing product " + product.getProductId());
            // Rebuilds the store object from the product's JSON; a JSON parse failure is reported
            // with code 112.
            final SkuDetails skuDetails = new SkuDetails(product.getJSON());
            BillingFlowParams mainParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // The launch response code is only logged; the handler is not told about it here.
            Log.d(LOG_TAG, "Initial store request result: " + billingClient.launchBillingFlow(parentActivity, mainParams).getResponseCode());
        } catch (JSONException e) {
            reportBillingError(112, product.getProductId(), e);
        }
    }

    @Override
    public boolean isOneTimePurchaseSupported() {
        // One-time purchase support is taken to mean a ready connection.
        return isInitialized();
    }

    @Override
    public boolean loadOwnedPurchases() {
        boolean loadedManaged = loadPurchasesByType(BillingClient.SkuType.INAPP, purchaseReceipts);
        boolean loadedSubscriptions = loadPurchasesByType(BillingClient.SkuType.SUBS, subscriptionsReceipts);

        probe.set("loadedManaged", loadedManaged);
        probe.set("loadedSubscriptions", loadedSubscriptions);

        if (loadedManaged && loadedSubscriptions){
            eventHandler.onPurchasesLoaded();
            return true;
        }
        return false;
    }

    /**
     * Synchronously queries the cached purchases of one type and refills the given map, keyed by
     * product id. Returns false when the client is not ready, on a non-OK code, on a null list or
     * on any exception. In the first three cases the map keeps its earlier entries.
     */
    private boolean loadPurchasesByType(String purchaseType, Map<String, IPurchaseInfo> purchaseReceipts){
        if (!isInitialized()) {
            return false;
        }
        try {
            final Purchase.PurchasesResult responseList = billingClient.queryPurchases(purchaseType);

            probe.set("responseCode:" + purchaseType, responseList.getResponseCode());

            if (responseList.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                // Grab purchases list
                final List<Purchase> purchasesList = responseList.getPurchasesList();

                probe.set("purchaseList:" + purchaseType, purchasesList);

                if (null == purchasesList){
                    reportInitializeError(100, "Purchases list is null", null);
                    return false;
                }

                // Clearing first removes receipts that the store no longer returns for this type.
                purchaseReceipts.clear();
                for (Purchase purchase : purchasesList ) {
                    final GooglePurchaseInfo productPurchaseInfo = new GooglePurchaseInfo(purchase, probe);
                    purchaseReceipts.put(purchase.getSku(), productPurchaseInfo);
                }
                return true;
            }
        } catch (Exception ex){
            reportInitializeError(100, ex);
        }
        return false;
    }

    @Override
    public boolean isSubscribed(String productId) {
        // Reads only the local map, so the answer reflects the last load or purchase update, not a
        // fresh store query.
        return subscriptionsReceipts.get(productId) != null;
    }

    @Override
    public boolean verifyPurchase(IPurchaseInfo purchaseInfo) {

        // Callers must pass a GooglePurchaseInfo; any other IPurchaseInfo makes this cast throw
        // ClassCastException.
        final GooglePurchaseInfo googlePurchaseInfo = (GooglePurchaseInfo) purchaseInfo;

        return verifyPurchaseSignature(googlePurchaseInfo.productId, googlePurchaseInfo.responseData, googlePurchaseInfo.signature)
                && checkMerchant(googlePurchaseInfo);
    }

    @Override
    public void consumePurchase(final ISkuDetails product, final String purchaseToken) {
        if (!isInitialized()) {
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
        final String productId = product.getProductId();

        final boolean isConsumable = product.getProductType() == StorekitProduct.StorekitProductType.Consumable;

        probe.set("productId", productId);
        probe.set("purchaseToken", purchaseToken);
        try {
            Log.i(LOG_TAG, String.format("consumePurchase product %s. token %s",productId, purchaseToken));
            if (isConsumable) {
                consumePurchase(productId, purchaseToken);
            } else {
                acknowledgePurchase(productId, purchaseToken);
            }
        } catch (Exception fex) {
            reportConsumeError(110, productId, purchaseToken, fex);
        }
    }

    /**
     * On success the receipt is removed from purchaseReceipts, so getPurchaseInfo returns null for
     * that product afterwards.
     */
    private void consumePurchase(final String productId, final String purchaseToken){
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (null == billingResult) {
                    reportConsumeError(116, productId, purchaseToken, null);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchaseReceipts.remove(productId);
                    Log.d(LOG_TAG, "Successfully consumed purchase " + productId);
                    eventHandler.onAsyncProductConsumed(productId, purchaseToken);
                } else {
                    reportConsumeError(
                            billingResult.getResponseCode(),
                            productId,
                            purchaseToken,
                            "ResponseCode " + billingResult.getResponseCode(),
                            null);
                }
            }
        });
    }

    /**
     * Unlike consuming, acknowledging leaves the cached receipt in place, but the handler gets the
     * same onAsyncProductConsumed callback.
     */
    private void acknowledgePurchase(final String productId, final String purchaseToken){
        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (null == billingResult) {
                    reportConsumeError(116, productId, purchaseToken, "Failed to acknowledge", null);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(LOG_TAG, "Successfully acknowledge purchase " + productId);
                    eventHandler.onAsyncProductConsumed(productId, purchaseToken);
                } else {
                    reportConsumeError(
                            billingResult.getResponseCode(),
                            productId,
                            purchaseToken,
                            "Failed to acknowledge. ResponseCode: " + billingResult.getResponseCode(),
                            null);
                }
            }
        });
    }

    @Override
    public void isSubscriptionActive(String subscriptionProductId) {
        boolean loaded = loadPurchasesByType(BillingClient.SkuType.SUBS, subscriptionsReceipts);
        eventHandler.onSubscriptionChecked(subscriptionProductId, loaded && isSubscribed(subscriptionProductId));
    }

    @Override
    public IPurchaseInfo getPurchaseInfo(String productId) {
        return purchaseReceipts.get(productId);
    }

    @Override
    public IPurchaseInfo getSubscriptionPurchaseInfo(String productId) {
        return subscriptionsReceipts.get(productId);
    }

    @Override
    public void getSkuDetailsAsync(List<List<String>> managedSkusMain, List<List<String>> subscriptionSkusMain) {
        AsyncSkuDetails asyncSkuDetails = null;
        for (List<String> managedSkus: managedSkusMain){
            asyncSkuDetails = new AsyncSkuDetails(managedSkus, BillingClient.SkuType.INAPP, asyncSkuDetails);
        }
        for (List<String> subscriptionSkus: subscriptionSkusMain){
            asyncSkuDetails = new AsyncSkuDetails(subscriptionSkus, BillingClient.SkuType.SUBS, asyncSkuDetails);
        }
        // When both outer lists are empty the chain is null, and querySkuDetailsAsync reports code
        // 112 at once.
        querySkuDetailsAsync(asyncSkuDetails, new ArrayList<ISkuDetails>());
    }

    /**
     * Queries one batch, adds its parsed details to the shared accumulator list, then calls itself
     * from the callback for the next node. Only after the last node does it refill
     * loadedProductsDetails and pass the full list to the handler. Any failure along the way ends
     * the chain with an initialize error, so the handler never receives a partial list.
     */
    private void querySkuDetailsAsync(final AsyncSkuDetails asyncSkuDetails, final List<ISkuDetails> productDetails){
        if (null == billingClient || !billingClient.isReady() || asyncSkuDetails == null) {
            Log.e(LOG_TAG, "Failed to get details. ");
            reportInitializeError(112, null);
            return;
        }

        final SkuDetailsParams skuDetailsParams =SkuDetailsParams.newBuilder()
                .setType(asyncSkuDetails.getType())
                .setSkusList(asyncSkuDetails.getSkus())
                .build();

        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (null == billingResult) {
                    reportInitializeError(116, "Failed to retrieve info for products. BillingResult: null", null);
                    return;
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportInitializeError(billingResult.getResponseCode(), "Failed to retrieve info for products. Message: " + billingResult.getDebugMessage(), null);
                    return;
                }

                try {
                    // A null skuDetailsList throws inside the try and is reported with code 112,
                    // the same as a parse failure.
                    for (SkuDetails skuDetails:skuDetailsList ) {
                        if (skuDetails != null){
                            final GoogleSkuDetails googleSkuDetails = new GoogleSkuDetails(skuDetails);
                            productDetails.add(googleSkuDetails);
                        }
                    }
                } catch (Exception ex){
                    reportInitializeError(112, "Failed to parse json onSkuDetailsResponse", ex);
                    return;
                }

                final AsyncSkuDetails nextAsyncSkuDetails = asyncSkuDetails.getNext();
                if (null == nextAsyncSkuDetails) {
                    // Clearing before refilling drops every product that was not part of this
                    // query chain.
                    loadedProductsDetails.clear();
                    for (ISkuDetails productDetail : productDetails) {
                        loadedProductsDetails.put(productDetail.getProductId(), productDetail);
                    }
                    eventHandler.onAsyncProductsDetailsLoaded(productDetails);
                } else {
                    querySkuDetailsAsync(nextAsyncSkuDetails, productDetails);
                }
            }
        });
    }

    /**
     * Checked lazily: an exception or a client that is not ready returns false, and the next call
     * checks again.
     */
    private boolean isSubsSupported() {
        if (isSubsSupported)
            return true;

        try {
            if (isInitialized())
                isSubsSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "GoogleBillingManager::isSubsSupported", ex);
        }
        return isSubsSupported;
    }

    /**
     * Works like isSubsSupported, but for the subscription-update feature.
     */
    private boolean isSubscriptionUpdateSupported() {
        if (isSubsUpdateSupported)
            return true;

        try {
            if (isInitialized())
                isSubsUpdateSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() == BillingClient.BillingResponseCode.OK;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "GoogleBillingManager::isSubscriptionUpdateSupported", ex);
        }
        return isSubsUpdateSupported;
    }

    /**
     * Passes when validation is off, when no public key is set, or when Security.verifyPurchase
     * accepts the data; any exception counts as a failure.
     */
    private boolean verifyPurchaseSignature(final String productId, final String purchaseData, final String dataSignature) {
        try {
            if(!receiptValidation || TextUtils.isEmpty(signatureBase64) || Security.verifyPurchase(productId, signatureBase64, purchaseData, dataSignature)){
                return true;
            }
            return false;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * For purchases dated inside the two bounds, the part of the order id before the first dot
     * must equal developerMerchantId exactly. For example, order id "12999.1234" with merchant id
     * "12999" passes, and an order id with no dot fails.
     */
    private boolean checkMerchant(final GooglePurchaseInfo gpi) {

        if (this.developerMerchantId == null || !receiptValidation) {
            return true;
        }

        // Purchases dated before the first bound or after the second skip the order id check and
        // pass.
        if (gpi.purchaseDate.before(DATE_MERCHANT_LIMIT_1)) {
            return true;
        }

        if (gpi.purchaseDate.after(DATE_MERCHANT_LIMIT_2)) {
            return true;
        }

        if (gpi.orderId == null || gpi.orderId.trim().length() == 0) {
            return false;
        }

        final int indexOfDot = gpi.orderId.indexOf('.');

        // indexOf gives -1 when there is no dot and 0 for a leading dot, and both leave no
        // merchant prefix to compare.
        if (indexOfDot <= 0) {
            return false;
        }

        final String merchantIdPart = gpi.orderId.substring(0, indexOfDot);

        return merchantIdPart.compareTo(developerMerchantId) == 0;
    }
}
