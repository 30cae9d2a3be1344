// Stand-in for the Google Play Billing client, whose service is not here (see README). It answers
// from the stand-in store (catalog.json and this device's purchases), asynchronously on the main
// thread as the service does. Payments fail, as cancelled by the user, unless a test approves them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belbeza.stubs.store.Store;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Store store;
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = new Store(context, "google");
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This stub's build checks neither the listener nor whether enablePendingPurchases was
         * called, whereas the Play library throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds on the next main-loop turn and onBillingServiceDisconnected is never
     * called in this stub, while the Play service can fail setup or drop the connection later.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The feature name is ignored, so every feature reports OK once connected, whereas the Play
     * library answers FEATURE_NOT_SUPPORTED for features the device lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static String type(JSONObject product) throws JSONException {
        return product.getString("type").equals("subscription") ? SkuType.SUBS : SkuType.INAPP;
    }

    /**
     * Like the calls after it, this does not check ready in this stub, whereas the Play library
     * answers SERVICE_DISCONNECTED before the connection is set up.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (JSONObject product : Store.products(params.skus)) {
                if (type(product).equals(params.type)) {
                    details.add(new SkuDetails(new JSONObject()
                            .put("productId", product.getString("id"))
                            .put("type", type(product))
                            .put("title", product.getString("title"))
                            .put("description", product.getString("description"))
                            .put("price", product.getString("price"))
                            .put("price_amount_micros", product.getLong("priceMicros"))
                            .put("price_currency_code", product.getString("currency"))
                            .put("subscriptionPeriod", product.optString("subscriptionPeriod"))
                            .put("freeTrialPeriod", product.optString("freeTrialPeriod"))
                            .put("introductoryPrice", product.optString("introductoryPrice"))
                            .put("introductoryPriceAmountMicros", product.optLong("introductoryPriceMicros"))
                            .put("introductoryPricePeriod", product.optString("introductoryPricePeriod"))
                            .put("introductoryPriceCycles", product.optInt("introductoryPriceCycles"))
                            .toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    private Purchase toPurchase(JSONObject purchase) throws JSONException {
        String json = new JSONObject(purchase.toString())
                .put("packageName", packageName)
                .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .toString();
        return new Purchase(json, Store.sign(json));
    }

    /** Starts the payment of the product; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no payment screen opens; the outcome is decided at once from
        // the store and only its delivery to the listener waits for the main loop.
        int code = BillingResponseCode.OK;
        List<Purchase> purchases = null;
        try {
            if (store.ownedProduct(params.skuDetails.getSku()) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else {
                JSONObject purchase = store.purchase(params.skuDetails.getSku());
                if (purchase == null) {
                    code = BillingResponseCode.USER_CANCELED;
                } else {
                    purchases = Collections.singletonList(toPurchase(purchase));
                }
            }
        } catch (JSONException e) {
            code = BillingResponseCode.ERROR;
        }
        final int responseCode = code;
        final List<Purchase> updated = purchases;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(responseCode), updated);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (JSONObject purchase : store.owned()) {
                JSONObject product = Store.product(purchase.getString("productId"));
                if (product != null && type(product).equals(skuType)) {
                    purchases.add(toPurchase(purchase));
                }
            }
        } catch (JSONException e) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.ERROR), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final int code = store.consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result(code), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        int code;
        try {
            code = store.acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        } catch (JSONException e) {
            code = BillingResponseCode.ERROR;
        }
        final int responseCode = code;
        main.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(result(responseCode));
            }
        });
    }
}
