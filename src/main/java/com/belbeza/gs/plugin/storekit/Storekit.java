/*
 * Wraps a Google or Amazon billing manager as an in-app purchase plugin, turning its callbacks
 * into named PluginEvent notifications and log entries on the plugin context. initialize parses
 * the product list, resets readiness and builds the manager with this object as its handler. Once
 * the manager reports purchases loaded, onPurchasesLoaded fetches product details, and
 * handlePurchasesLoad fills loadedProducts and sets readyToPurchase. purchase, consume and the
 * result callbacks all resolve ids through findProductById against loadedProducts, so they only
 * find products after that point. The manager is static, so every Storekit instance shares the one
 * most recently built by initialize.
 */
package com.belbeza.gs.plugin.storekit;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.context.PluginLog.LogSeverity;
import com.belbeza.gs.plugin.storekit.amazon.AmazonBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.google.GoogleBillingManager;
import com.belbeza.gs.plugin.storekit.google.GooglePurchaseState;
import com.belbeza.gs.plugin.storekit.models.StorekitFailure;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitReceipt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A plugin for in app purchases. Based on the given provider (Google or Amazon) it uses the matching
 * billing manager to implement its functionality.
 */
public class Storekit implements IBillingManager.IBillingHandler {
    //region Constants

    public static final String AMAZON_PROVIDER = "AMAZON";
    public static final String GOOGLE_PROVIDER = "GOOGLE";
    private static final String STORE_PREFIX = "market://details?id=";
    private final String PRODUCT_LIST_SEPARATOR = ",";
    private final String PRODUCT_TYPE_SEPARATOR = ":";
    /**
     * Number of product ids sent to the billing manager per request; both the Amazon listing
     * lookup and the Google detail lookup are partitioned with this size.
     */
    private final int PRODUCTS_BUNDLE_SIZE = 18;
    private static final String LOG_TAG = "gs.Storekit";
    
    //endregion

    //region Private Fields

    private static IBillingManager manager;
    private final IPluginContext context;
    private final AnalyticsProbe probe;
    /**
     * Set to true only in handlePurchasesLoad after loadedProducts is filled, and reset to false
     * at the start of each initialize; purchase and consume refuse to work while it is false.
     */
    private boolean readyToPurchase;
    /**
     * Ids from the initialize list whose type field is not the subscription value; this list alone
     * is passed to the Amazon manager and to the Amazon listing lookup.
     */
    private List<String> products;
    private List<String> subscriptions;
    private String provider;
    /**
     * Products and then subscriptions, in that order, as last built by handlePurchasesLoad; null
     * until the first successful load.
     */
    private StorekitProduct[] loadedProducts;

    //endregion

    //region Constructor & Registration

    /**
     * Initialize a new Storekit Plugin.
     *
     * @param context The plugin context.
     */
    public Storekit(IPluginContext context) {        
        // A null context is rejected here because every later method logs and raises events
        // through it.
        if (context == null) {
            throw new IllegalArgumentException("Context is null. Invalid initialization.");
        }
        this.context = context;
        this.probe = new AnalyticsProbe(context);
    }

    /**
     * Initialize Storekit plugin and check for available products.
     * Needs to be called before handling any purchase or subscription of any type of product.
     *
     * @param products The products list, as comma separated entries of product id and product type.
     *                 Example: product1:1,product2:2,product3:3.
     * @param licenseKey The license key used for google billing. Ignored on Amazon.
     * @param merchantId The merchant id, used only by the Google billing manager.
     * @param provider The name of the provider, Amazon or Google.
     */
    public void initialize(final String products, final String licenseKey, final String merchantId, final String provider) {        
        // The exception handler below reports any failure inside this block as an initialization
        // failure with code 113, which onBillingInitializeFail maps to LoginError.
        probe.enterContext("initialize", new Runnable() {
            @Override
            public void run() {
                // Cleared first so that a re-initialization makes onBillingInitialized take its
                // first-time path instead of treating the new connection as a recovery.
                readyToPurchase = false;
                probe.set("products", products);
                // String.split drops trailing empty strings, so only an input made solely of
                // commas, such as ",", gives size 0; an empty string still yields one empty entry.
                List<String> productsAsList = Arrays.asList(products.split(PRODUCT_LIST_SEPARATOR));
                if (productsAsList.size() == 0) {
                    throw new IllegalArgumentException("Product list is null or empty.");
                }
                if (provider == null || provider.isEmpty()) {
                    throw new IllegalArgumentException("Provider was not.. provided.");
                }
                context.log(new PluginLog(LogSeverity.INFO, String.format("Initializing GS Storekit with '%s' products and '%s' provider.", products, provider)));                
                Storekit.this.products = new ArrayList<>();
                Storekit.this.subscriptions = new ArrayList<>();
                // Type fields are compared as text, so for "a:T,b:S" where S is the decimal form
                // of the Subscription value, b goes to subscriptions and a goes to products.
                String subType = String.valueOf(StorekitProduct.StorekitProductType.Subscription.getValue());

                for (String product : productsAsList) {
                    // An entry without a ':' has no parts[1], so the comparison below throws
                    // ArrayIndexOutOfBoundsException and initialization fails through the handler.
                    String[] parts = product.split(PRODUCT_TYPE_SEPARATOR);
                    if (subType.equals(parts[1])) {
                        Storekit.this.subscriptions.add(parts[0]);
                    } else {
                        Storekit.this.products.add(parts[0]);
                    }
                }

                // Upper-casing lets "google" or "Amazon" match the GOOGLE_PROVIDER and
                // AMAZON_PROVIDER cases in this switch and in onPurchasesLoaded.
                Storekit.this.provider = provider.toUpperCase();
                // The shared previous manager's connection is ended before it is replaced, because
                // it is static and may belong to an earlier initialize call.
                if (manager != null) {
                    manager.endConnection();
                }

                switch (Storekit.this.provider) {
                    case GOOGLE_PROVIDER:
                        manager = new GoogleBillingManager(context.getActivity(), licenseKey, merchantId, Storekit.this, probe);
                        manager.initialize();
                        probe.disable();
                        break;
                    case AMAZON_PROVIDER:
                        // Unlike the Google manager, the Amazon manager is given the
                        // non-subscription product ids directly.
                        manager = new AmazonBillingManager(context.getActivity(), Storekit.this.products, Storekit.this, probe);                        
                        manager.initialize();
                        probe.disable();
                        break;
                    default:
                        // An unknown provider raises OnInitializeFail with LoginError, since 113
                        // is the code used for every internal initialization failure.
                        onBillingInitializeFail(113, new RuntimeException("Unrecognized store received: " + Storekit.this.provider));
                        break;
                }                
            }
        }, new AnalyticsProbe.ExceptionHandler() {
            @Override
            public void handle(Throwable t) {                
                onBillingInitializeFail(113, t);
            }
        });
    }

    /**
     * Make one time purchase, for both consumable and durable items types.
     *
     * @param productId The product Id you want to purchase. This is NOT the product type.
     */
    public void purchase(final String productId, int quantity) {
        context.log(new PluginLog(LogSeverity.INFO, String.format("Purchasing %s.", productId)));
        // Placeholder product carrying only the id, so failure events can name the product even
        // when it is not among the loaded ones.
        final StorekitProduct p = new StorekitProduct(productId);
        probe.enterContext("purchase", new Runnable() {
            @Override
            public void run() {
                // readyToPurchase is tested first, so before a successful load the short-circuit
                // keeps the possibly null manager from being dereferenced.
                if (!readyToPurchase || !manager.isOneTimePurchaseSupported()) {
                    context.event(new PluginEvent("OnPurchaseFail", new StorekitEvent(p, StorekitFailure.PurchasingUnavailable)));
                    context.log(new PluginLog(LogSeverity.ERROR, "Purchase not supported or Billing not initialized when purchasing."));
                    return;
                }
                StorekitProduct product = findProductById(productId);
                if (product == null) {
                    context.log(new PluginLog(LogSeverity.ERROR, "Product not found!"));
                    context.event(new PluginEvent("OnPurchaseFail", new StorekitEvent(p, StorekitFailure.ProductUnavailable)));
                    return;
                }
                // The SKU details come from the loaded product; the purchase outcome arrives later
                // through onProductPurchased or onBillingError.
                ISkuDetails skuDetails = product.getSkuDetails();
                manager.purchase(context.getActivity(), skuDetails);
            }
        }, new AnalyticsProbe.ExceptionHandler() {
            @Override
            public void handle(Throwable t) {
                context.event(new PluginEvent("OnPurchaseFail", new StorekitEvent(p, StorekitFailure.Unknown)));
                context.log(new PluginLog(LogSeverity.ERROR, "Error during purchase.", p, t));
            }
        });
    }

    /**
     * Enable or disable receipt verification.
     * @param enable Whether receipts should be validated.
     */
    public void setReceiptValidation(boolean enable) {        
        // Needs initialize to have assigned the static manager first.
        manager.setReceiptValidation(enable);
    }

    private void consumeAsync(final StorekitProduct product, final String token) {
        probe.enterContext("consumeAsync", new Runnable() {
            @Override
            public void run() {
                // product is null when consume could not find the id, so getSkuDetails throws here
                // and the exception handler below raises OnConsumeFail.
                probe.set("productType", product.getSkuDetails().getProductType());
                manager.consumePurchase(product.getSkuDetails(), token);
            }
        }, new AnalyticsProbe.ExceptionHandler() {
            @Override
            public void handle(Throwable t) {
                context.event(new PluginEvent("OnConsumeFail", new StorekitEvent(product)));
                context.log(new PluginLog(LogSeverity.ERROR, String.format("Consume failed for token: %s", token), product, t));
            }
        });
    }

    /**
     * Use for consuming both consumables and durables.
     * @param productId The product id you want to consume. This is NOT the product type.
     * @param purchaseToken The purchase token to be consumed.
     */
    public void consume(final String productId, final String purchaseToken) {
        // This call passes no exception handler to the probe, unlike initialize, purchase and
        // consumeAsync.
        probe.enterContext("consume", new Runnable() {
            @Override
            public void run() {
                // Before a successful load the event carries no product, since loadedProducts
                // cannot be searched yet.
                if (!readyToPurchase) {
                    context.event(new PluginEvent("OnConsumeFail", new StorekitEvent(null, StorekitFailure.PurchasingUnavailable)));
                    context.log(new PluginLog(LogSeverity.ERROR, String.format("Consume failed. Tried to consume before IAP initialization. Token: %s. ProductId: %s.", purchaseToken, productId)));
                    return;
                }
                context.log(new PluginLog(LogSeverity.INFO, String.format("Consuming: %s with token: %s", productId, purchaseToken)));
                // May be null for an unknown id; consumeAsync then fails inside its own probe
                // context and reports OnConsumeFail.
                StorekitProduct product = findProductById(productId);
                consumeAsync(product, purchaseToken);                
            }
        });
    }
    
    /**
     * Open the store page of the given app through a market link.
     *
     * @param packageId The package id of the application for which to open the store page in the store.
     */
    public void openStore(String packageId) {
        try {   
            context.log(new PluginLog(LogSeverity.INFO, String.format("Opening store for app id: %s", packageId)));
            context.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PREFIX + packageId)));
            // Raised only after startActivity returns; any Throwable, such as no activity handling
            // the URI, is logged instead and no event is raised.
            context.event(new PluginEvent("OnOpenStore"));
        } catch (Throwable e) {
            context.log(new PluginLog(LogSeverity.ERROR, "Open store failed.", e));
        }
    }

    @Override
    public void onBillingInitialized() {
        try {
            // readyToPurchase is already true only when a load completed since the last
            // initialize, so a second callback means the connection came back.
            if (readyToPurchase) {
                // Reconnection after losing the connection and then recovering it.
                context.log(new PluginLog(LogSeverity.INFO, "Billing recovered from disconnection."));
                return;
            }
            context.log(new PluginLog(LogSeverity.INFO, "Billing initialized."));
            // A false result from loadOwnedPurchases is reported as code 113, which becomes
            // LoginError.
            if (!manager.loadOwnedPurchases()) {
                onBillingInitializeFail(113, null);
            }
        } catch (Throwable t) {            
            onBillingInitializeFail(113, t);
        }
    }

    @Override
    public void onBillingInitializeFail(int result, Throwable ex) {
        // Codes outside the cases below keep Unknown with ERROR severity; for example 6 becomes
        // NetworkError logged as WARN, and 112 becomes PurchasingUnavailable.
        StorekitFailure failure = StorekitFailure.Unknown;
        LogSeverity severity = LogSeverity.ERROR;
        switch (result) {
            case -3:
            case 2:
            case 6:
                failure = StorekitFailure.NetworkError;
                severity = LogSeverity.WARN;
                break;
            case 113:
                failure = StorekitFailure.LoginError;
                break;
            case 112:
                failure = StorekitFailure.PurchasingUnavailable;
                break;
        }
        
        context.event(new PluginEvent("OnInitializeFail", new StorekitEvent(failure)));
        context.log(new PluginLog(severity, String.format("Initialization failed. StoreCode: %s FailureReason %s", result, failure), ex));
    }

    //endregion

    //region Callback methods

    private StorekitProduct getSkuPurchaseInfo(ISkuDetails sku, boolean isSubscription) {
        // Builds a StorekitProduct for the SKU with a receipt only when the purchase passes the
        // checks below.
        IPurchaseInfo purchaseInfo;
        String productId = sku.getProductId();
        if (isSubscription) {
            purchaseInfo = manager.getSubscriptionPurchaseInfo(productId);
        } else {
            purchaseInfo = manager.getPurchaseInfo(productId);
        }

        // Because && binds tighter than ||, the receipt is null when a subscription is not
        // subscribed, when no purchase info exists, or when verification fails; verifyPurchase is
        // never called with null info thanks to short-circuiting.
        StorekitReceipt receipt = isSubscription && !manager.isSubscribed(productId) || purchaseInfo == null || !manager.verifyPurchase(purchaseInfo) ? null : new StorekitReceipt(purchaseInfo, false, sku.getSubscriptionPeriod(), sku.getSubscriptionFreeTrialPeriod());
        return new StorekitProduct(sku, receipt);
    }

    /**
     * Used only for Amazon: looks up listings bundle by bundle and treats every result as a
     * non-subscription product.
     */
    private List<StorekitProduct> initializeAmazonPartitions(List<String> products) {
        List<StorekitProduct> storekitProducts = new ArrayList<>();
        List<List<String>> productPartitions = Utils.getPartitions(products, PRODUCTS_BUNDLE_SIZE);
        for (List<String> partition : productPartitions) {
            
            List<ISkuDetails> results = manager.getPurchaseListingDetails(partition);
            // A bundle with no listing results is skipped, so its products are simply absent from
            // the loaded list.
            if (results == null) {
                continue;
            }
            
            for (ISkuDetails result : results) {
                // A failure on one listing is logged to both the plugin context and Logcat and
                // drops only that product, leaving the rest of the bundle.
                try {
                    StorekitProduct product = getSkuPurchaseInfo(result, false);
                    storekitProducts.add(product);
                } catch (Exception e) {
                    context.log(new PluginLog(LogSeverity.ERROR, String.format("Error initializing product: %s", result.getProductId()), e));
                    Log.e(LOG_TAG, String.format("Error initializing product: %s", result.getProductId()), e);
                }
            }
        }
        return storekitProducts;
    }

    private void getGoogleSkuDetailsAsync(List<String> productsList, List<String> subscriptionsList) {
        // Results are not returned here; they arrive through onAsyncProductsDetailsLoaded.
        manager.getSkuDetailsAsync(Utils.getPartitions(productsList, PRODUCTS_BUNDLE_SIZE), Utils.getPartitions(subscriptionsList, PRODUCTS_BUNDLE_SIZE));
    }

    @Override
    public void onPurchasesLoaded() {
        new AsyncTask().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // After the first load, this path only refreshes receipts: every loaded
                    // product, subscriptions included, is re-read with isSubscription false and
                    // checked for a pending purchase.
                    if (readyToPurchase) {
                        for (StorekitProduct product : loadedProducts) {
                            product.Receipt = getSkuPurchaseInfo(product.getSkuDetails(), false).Receipt;
                            handlePendingPurchase(product);
                        }
                        return;
                    }
                    context.log(new PluginLog(LogSeverity.INFO, "Loading purchases."));
                    // Google completes later in onAsyncProductsDetailsLoaded, while Amazon
                    // completes here with an empty subscription list.
                    switch (provider) {
                        case GOOGLE_PROVIDER:
                            getGoogleSkuDetailsAsync(products, subscriptions);
                            break;
                        case AMAZON_PROVIDER:
                            List<StorekitProduct> storekitProducts = initializeAmazonPartitions(products);
                            handlePurchasesLoad(storekitProducts, new ArrayList<StorekitProduct>());
                            break;
                    }
                } catch (Throwable t) {
                    // Any failure while loading is reported with code 6, which maps to
                    // NetworkError logged as WARN.
                    onBillingInitializeFail(6, t);
                }
            }
        });
    }
    
    private void handlePendingPurchase(StorekitProduct p) {
        // Raises OnPendingPurchase only when a receipt exists and its purchase state equals the
        // GooglePurchaseState.PURCHASED value; this comparison runs for both providers.
        if (p.Receipt != null && p.Receipt.getReceiptData().purchaseState == GooglePurchaseState.PURCHASED.getValue()) {
            context.event(new PluginEvent("OnPendingPurchase", new StorekitEvent(p)));
            context.log(new PluginLog(LogSeverity.INFO, "Pending product detected.", p));
        }
    }

    private void handlePurchasesLoad(List<StorekitProduct> productsList, List<StorekitProduct> subscriptionsList) {
        // No products and no subscriptions is treated as a load failure with code 6, so
        // readyToPurchase stays false.
        if (productsList.size() == 0 && subscriptionsList.size() == 0) {
            onBillingInitializeFail(6, null);
        } else {
            List<StorekitProduct> allProducts = new ArrayList<>();            
            allProducts.addAll(productsList);
            allProducts.addAll(subscriptionsList);
            loadedProducts = allProducts.toArray(new StorekitProduct[0]);
            // Set before raising OnInitializeSuccess so that handlers of that event can already
            // purchase and consume.
            readyToPurchase = true;
            context.event(new PluginEvent("OnInitializeSuccess", new StorekitEvent(loadedProducts)));
        }
    }

    @Override
    public void onAsyncProductsDetailsLoaded(List<ISkuDetails> skuDetails) {
        List<StorekitProduct> allProducts = new ArrayList<>();
        List<StorekitProduct> allSubscriptions = new ArrayList<>();

        for (ISkuDetails sku : skuDetails) {
            // Null entries in the detail list are skipped rather than counted.
            if (sku == null) {
                continue;
            }

            // Subscriptions get the subscription-specific purchase lookup and the isSubscribed
            // check in getSkuPurchaseInfo.
            boolean isSubscription = sku.getProductType() == StorekitProduct.StorekitProductType.Subscription;
            StorekitProduct skuPurchaseInfo = getSkuPurchaseInfo(sku, isSubscription);
            if (isSubscription) {
                allSubscriptions.add(skuPurchaseInfo);
            } else {
                allProducts.add(skuPurchaseInfo);
            }
        }
        handlePurchasesLoad(allProducts, allSubscriptions);
    }

    @Override
    public void onBillingError(int responseCode, String productId, Throwable ex) {
        // Null when the id is not loaded; the event is raised either way.
        StorekitProduct currentProduct = findProductById(productId);
        StorekitFailure reason = null;
        // Codes without a case leave reason null, so the event carries no failure value; -2 and
        // 115 both map to ProductUnavailable.
        switch (responseCode) {            
            case -3:
            case 6:
                reason = StorekitFailure.NetworkError;
                break;
            case -2:
                reason = StorekitFailure.ProductUnavailable;
                break;
            case 1:
                reason = StorekitFailure.UserCancelled;
                break;
            case 102:
                reason = StorekitFailure.SignatureInvalid;
                break;
            case 7:
                reason = StorekitFailure.ExistingPurchasePending;
                break;
            case 115:
                reason = StorekitFailure.ProductUnavailable;
                break;
        }
        context.event(new PluginEvent("OnPurchaseFail", new StorekitEvent(currentProduct, reason)));
        context.log(new PluginLog(LogSeverity.ERROR, String.format(Locale.US, "Billing error: %d", responseCode), ex));
    }

    @Override
    public void onProductPurchased(String productId, IPurchaseInfo purchaseInfo, boolean isPending) {
        try {
            // A purchase for an id that is not loaded is reported as ProductUnavailable and no
            // receipt is built.
            StorekitProduct currentProduct = findProductById(productId);
            if (currentProduct == null) {
                currentProduct = new StorekitProduct(productId);
                context.event(new PluginEvent("OnPurchaseFail", new StorekitEvent(currentProduct, StorekitFailure.ProductUnavailable)));
                context.log(new PluginLog(LogSeverity.ERROR, "Purchase processing failed. Product was null", currentProduct, null));
                return;
            }
            context.log(new PluginLog(LogSeverity.INFO, String.format("Product %s successfully purchased.", productId)));

            ISkuDetails skuDetails = currentProduct.getSkuDetails();
            if (purchaseInfo != null) {
                // Built with true as the second argument, where getSkuPurchaseInfo and
                // onSubscriptionChecked pass false.
                StorekitReceipt receipt = new StorekitReceipt(purchaseInfo, true, skuDetails.getSubscriptionPeriod(), skuDetails.getSubscriptionFreeTrialPeriod());
                currentProduct.setReceipt(receipt);
            }
            // A pending purchase raises OnPendingPurchase only when the receipt state matches
            // PURCHASED, otherwise no event at all; a non-pending one always raises
            // OnPurchaseSuccess.
            if (isPending) {
                handlePendingPurchase(currentProduct);
            } else {
                context.event(new PluginEvent("OnPurchaseSuccess", new StorekitEvent(currentProduct)));
            }
        } catch (Throwable t) {
            // A fresh placeholder is used because the failing step may have been the lookup
            // itself.
            StorekitProduct currentProduct = new StorekitProduct(productId);
            context.event(new PluginEvent("OnPurchaseFail", new StorekitEvent(currentProduct, StorekitFailure.Unknown)));
            context.log(new PluginLog(LogSeverity.ERROR, "Purchase processing failed.", currentProduct, t));
        }
    }

    @Override
    public void onSubscriptionChecked(String productId, boolean isSubscribed) {
        try {
            context.log(new PluginLog(LogSeverity.INFO, String.format("onSubscriptionChecked: %s, %b", productId, isSubscribed)));
            IPurchaseInfo purchaseInfo = manager.getSubscriptionPurchaseInfo(productId);
            StorekitReceipt receipt = null;
            StorekitProduct product = findProductById(productId);
            if (product == null) {
                context.log(new PluginLog(LogSeverity.ERROR, String.format("onSubscriptionChecked failed. Product was null. %s, %b", productId, isSubscribed)));
                return;
            }
            if (purchaseInfo != null) {
                receipt = new StorekitReceipt(purchaseInfo, false, product.getSkuDetails().getSubscriptionPeriod(), product.getSkuDetails().getSubscriptionFreeTrialPeriod());
            }
            // The receipt is replaced even when it is null, so a check with no purchase info
            // clears any earlier receipt on the shared product.
            product.setReceipt(receipt);
            context.event(new PluginEvent("OnSubscriptionChecked", new StorekitEvent(product, isSubscribed)));
        } catch (Throwable t) {
            // Failures are only logged without the Throwable and no event is raised, so a caller
            // waiting for OnSubscriptionChecked gets nothing.
            context.log(new PluginLog(LogSeverity.ERROR, String.format("onSubscriptionChecked failed: %s, %b", productId, isSubscribed)));
        }
    }

    @Override
    public void onAsyncProductConsumed(String productId, String token) {
        // A null product id is the failure signal here; a non-null id that is not loaded still
        // gives OnConsumeSuccess, with a null product.
        if (productId != null) {
            context.event(new PluginEvent("OnConsumeSuccess", new StorekitEvent(findProductById(productId))));
        } else {
            context.event(new PluginEvent("OnConsumeFail"));
            context.log(new PluginLog(LogSeverity.ERROR, String.format("Consume failed for token: %s", token)));
        }
    }

    @Override
    public void onConsumeError(int responseCode, String productId, String token, Throwable ex) {
        StorekitProduct product = findProductById(productId);
        StorekitFailure failure = null;
        
        // -3 and 6 both become NetworkError; any code without a case leaves failure null in the
        // event.
        switch (responseCode) {
            case -3:
                failure = StorekitFailure.NetworkError;
                break;
            case 5:
                failure = StorekitFailure.PaymentPending;
                break;
            case 6:
                failure = StorekitFailure.NetworkError;
                break;
            case 102:
                failure = StorekitFailure.SignatureInvalid;
                break;
            case 7:
                failure = StorekitFailure.ExistingPurchasePending;
                break;
        }
        
        context.event(new PluginEvent("OnConsumeFail", new StorekitEvent(product, failure)));
        context.log(new PluginLog(LogSeverity.ERROR, String.format(Locale.US, "Consume error: %d. Token: %s", responseCode, token), ex));
    }
    
    //endregion

    /**
     * Asks the billing manager, on a background task, whether the subscription for the given product is active.
     *
     * @param sku The product id of the subscription.
     */
    public void isSubscriptionActive(final String sku) {
        context.log(new PluginLog(LogSeverity.INFO, String.format("Checking subscription really active for: %s", sku)));
        // Returns nothing itself; the manager reports its answer through the handler callbacks.
        new AsyncTask().execute(new Runnable() {
            @Override
            public void run() {
                manager.isSubscriptionActive(sku);
            }
        });
    }

    /**
     * Reloads the owned purchases through the billing manager.
     */
    public void refreshPurchases() {
        probe.enterContext("refreshPurchases", new Runnable() {
            @Override
            public void run() {
                context.log(new PluginLog(LogSeverity.INFO, "Refreshing purchases."));
                // The boolean result is ignored here, unlike in onBillingInitialized where false
                // fails initialization.
                manager.loadOwnedPurchases();
            }
        });
    }

    @Nullable
    private StorekitProduct findProductById(String productId) {
        
        // Null or empty ids and a not-yet-loaded list return null silently, without the warning
        // below.
        if (productId == null || productId.length() == 0 || loadedProducts == null) {
            return null;
        }
        // Linear scan with exact, case-sensitive matching; if an id appears twice, the first
        // entry, products before subscriptions, wins.
        for (StorekitProduct p : loadedProducts) {            
            if (p.ProductId.equals(productId)) {
                return p;
            }
        }
        
        // Reached only when loaded products exist but none matches, so this warning marks an id
        // missing from the configured list.
        context.log(new PluginLog(LogSeverity.WARN, String.format("ProductId: %s not found.", productId)));
        
        return null;
    }
}
