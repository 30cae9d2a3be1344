/*
 * Robolectric tests that drive Storekit end to end against the Store stub. Each test initializes a
 * product list for GOOGLE or AMAZON, then buys, consumes or checks products and reads the
 * PluginEvents Storekit sends back. The test class serves as the IPluginContext, collecting events
 * in a list under its own lock. next polls that list while idling the main looper, where store
 * answers are posted. setUp resets the stub to refuse purchases and sign with no key, so approvals
 * and keys do not carry over between tests.
 */
package com.belbeza.gs.plugin.storekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.storekit.models.StorekitFailure;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.stubs.store.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorekitTest implements IPluginContext {

    /**
     * Filled by event, possibly from another thread, and drained by next; both sides lock this.
     */
    private final List<PluginEvent> events = new ArrayList<>();
    private Activity activity;
    private Storekit storekit;

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void log(PluginLog log) {
    }

    @Override
    public synchronized void event(PluginEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Store is set through static calls, so each test starts with purchases refused and no
        // signing key.
        Store.approvePurchases(false);
        Store.signWith(null);
        // setup() runs the activity through create, start and resume before Storekit reaches it
        // through getActivity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        storekit = new Storekit(this);
    }

    /** The next event, once the stores' answers on the main thread and Storekit's background work are done. */
    private StorekitEvent next(String name) throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds, before it fails with no event.
        for (int i = 0; i < 250; i++) {
            synchronized (this) {
                if (!events.isEmpty()) {
                    PluginEvent event = events.remove(0);
                    // Events must arrive in the expected order: the first queued one is removed
                    // and has to carry this name.
                    assertEquals(name, event.getName());
                    return (StorekitEvent) event.getData();
                }
            }
            // Runs the store callbacks queued on the main looper, then sleeps to give background
            // work time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no event " + name);
    }

    private StorekitProduct[] initialize(String products, String licenseKey, String provider) throws Exception {
        // Products are "id:type" pairs separated by commas; the third argument is left null.
        storekit.initialize(products, licenseKey, null, provider);
        return next("OnInitializeSuccess").Products;
    }

    private StorekitProduct bought(String productId) throws Exception {
        // Approval is switched on only here, so a plain purchase call elsewhere is refused by the
        // stub.
        Store.approvePurchases(true);
        storekit.purchase(productId, 1);
        return next("OnPurchaseSuccess").Product;
    }

    private static String ids(StorekitProduct[] products) {
        StringBuilder ids = new StringBuilder();
        for (StorekitProduct product : products) {
            // A product with a receipt is marked "+receipt", e.g. "coins_100+receipt vip_monthly".
            ids.append(product.ProductId).append(product.Receipt != null ? "+receipt " : " ");
        }
        return ids.toString().trim();
    }

    @Test
    public void googleInitializeLoadsProductsInPartsWithTheirReceipts() throws Exception {
        // Twenty ids in all, eighteen of them unknown to the stub; only the two known ones come
        // back.
        StringBuilder products = new StringBuilder();
        for (int i = 0; i < 18; i++) {
            products.append("unknown_").append(i).append(":0,");
        }
        initialize(products + "coins_100:0,vip_monthly:2", "", "GOOGLE");
        bought("coins_100");
        // Started again, the plugin finds the purchase still owned.
        storekit = new Storekit(this);
        // The fresh Storekit holds nothing from the first one, so the receipt on coins_100 comes
        // from the store's owned purchases.
        assertEquals("coins_100+receipt vip_monthly", ids(initialize(products + "coins_100:0,vip_monthly:2", "", "GOOGLE")));
    }

    @Test
    public void amazonInitializeLoadsProductsWithTheirReceipts() throws Exception {
        assertEquals("coins_100 no_ads", ids(initialize("coins_100:0,no_ads:1", "", "AMAZON")));
        bought("no_ads");
        storekit = new Storekit(this);
        // After a restart the bought no_ads comes back with its receipt; coins_100 was never
        // bought here.
        assertEquals("coins_100 no_ads+receipt", ids(initialize("coins_100:0,no_ads:1", "", "AMAZON")));
    }

    @Test
    public void initializeFailsForABadListOrProvider() throws Exception {
        // Expected: an unknown provider, an entry without ":type" and a list with no products fail
        // with LoginError. On Amazon, a list whose only product the stub doesn't know fails with
        // NetworkError.
        storekit.initialize("coins_100:0", "", null, "SAMSUNG");
        assertEquals(StorekitFailure.LoginError, next("OnInitializeFail").Failure);
        storekit.initialize("coins_100", "", null, "GOOGLE");
        assertEquals(StorekitFailure.LoginError, next("OnInitializeFail").Failure);
        storekit.initialize(",", "", null, "GOOGLE");
        assertEquals(StorekitFailure.LoginError, next("OnInitializeFail").Failure);
        storekit.initialize("gems_5:0", "", null, "AMAZON");
        assertEquals(StorekitFailure.NetworkError, next("OnInitializeFail").Failure);
    }

    @Test
    public void productListSortsSubscriptionsFromOneTimeProducts() throws Exception {
        // Type 2 is a subscription, any other type a one-time product.
        StorekitProduct[] products = initialize("vip_monthly:2,coins_100:7,no_ads:1", "", "GOOGLE");
        // coins_100 and no_ads keep their listed order, and vip_monthly, listed first, moves to
        // the end.
        assertEquals("coins_100 no_ads vip_monthly", ids(products));
        assertEquals(StorekitProduct.StorekitProductType.Subscription, products[2].Type);
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        initialize("coins_100:0", "", "GOOGLE");
        // Without approval the stub refuses: Google reports UserCancelled, and Amazon reports
        // NetworkError with the product still attached.
        storekit.purchase("coins_100", 1);
        assertEquals(StorekitFailure.UserCancelled, next("OnPurchaseFail").Failure);

        storekit = new Storekit(this);
        initialize("coins_100:0", "", "AMAZON");
        storekit.purchase("coins_100", 1);
        StorekitEvent failed = next("OnPurchaseFail");
        assertEquals("coins_100", failed.Product.ProductId);
        assertEquals(StorekitFailure.NetworkError, failed.Failure);
    }

    @Test
    public void approvedPurchaseSucceedsWithAReceipt() throws Exception {
        initialize("coins_100:0", "", "GOOGLE");
        StorekitProduct product = bought("coins_100");
        assertEquals("coins_100", product.Receipt.productId);
        // A Google receipt is flagged for tracking and holds its consume token inside the receipt
        // text.
        assertTrue(product.Receipt.shouldTrack);
        assertTrue(product.Receipt.receipt.contains(product.Receipt.consumeToken));

        storekit = new Storekit(this);
        initialize("no_ads:1", "", "AMAZON");
        product = bought("no_ads");
        assertEquals("no_ads", product.Receipt.productId);
        // On Amazon the consume token is the order id.
        assertEquals(product.Receipt.orderId, product.Receipt.consumeToken);
    }

    @Test
    public void purchaseBeforeInitializeOrOfAnUnknownProductFails() throws Exception {
        // Before initialize there is no store to buy from; after it, an id outside the list gets
        // ProductUnavailable.
        storekit.purchase("coins_100", 1);
        assertEquals(StorekitFailure.PurchasingUnavailable, next("OnPurchaseFail").Failure);
        initialize("coins_100:0", "", "GOOGLE");
        storekit.purchase("gems_5", 1);
        assertEquals(StorekitFailure.ProductUnavailable, next("OnPurchaseFail").Failure);
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsInvalid() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair license = generator.generateKeyPair();
        initialize("coins_100:0,no_ads:1", Base64.encodeToString(license.getPublic().getEncoded(), Base64.NO_WRAP), "GOOGLE");
        Store.approvePurchases(true);
        // The stub signs with a key that doesn't match the license key given at initialize, so the
        // purchase fails verification.
        Store.signWith(generator.generateKeyPair().getPrivate());
        storekit.purchase("coins_100", 1);
        assertEquals(StorekitFailure.SignatureInvalid, next("OnPurchaseFail").Failure);

        // Signed with the license's private half, the purchase verifies.
        Store.signWith(license.getPrivate());
        storekit.purchase("no_ads", 1);
        assertEquals("no_ads", next("OnPurchaseSuccess").Product.ProductId);
    }

    @Test
    public void disabledReceiptValidationLetsAnUnsignedPurchaseThrough() throws Exception {
        // A valid license key, but setUp left the stub with no signing key, so the approved
        // purchase fails the signature check.
        String license = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        initialize("coins_100:0,no_ads:1", license, "GOOGLE");
        Store.approvePurchases(true);
        storekit.purchase("coins_100", 1);
        assertEquals(StorekitFailure.SignatureInvalid, next("OnPurchaseFail").Failure);

        // With validation off, the signature check is skipped and the same kind of purchase
        // succeeds.
        storekit.setReceiptValidation(false);
        storekit.purchase("no_ads", 1);
        assertEquals("no_ads", next("OnPurchaseSuccess").Product.ProductId);
    }

    @Test
    public void consumeUsesUpAConsumable() throws Exception {
        initialize("coins_100:0", "", "GOOGLE");
        // The consume token is taken from the receipt of the purchase just made.
        storekit.consume("coins_100", bought("coins_100").Receipt.consumeToken);
        assertEquals("coins_100", next("OnConsumeSuccess").Product.ProductId);
        // Used up: it can be bought again.
        assertEquals("coins_100", bought("coins_100").ProductId);
    }

    @Test
    public void consumeAcknowledgesWhatStaysOwned() throws Exception {
        initialize("vip_monthly:2", "", "GOOGLE");
        // Consuming a subscription succeeds but it stays owned, so buying it again fails with
        // ExistingPurchasePending. The same holds for Amazon's no_ads below.
        storekit.consume("vip_monthly", bought("vip_monthly").Receipt.consumeToken);
        assertEquals("vip_monthly", next("OnConsumeSuccess").Product.ProductId);
        storekit.purchase("vip_monthly", 1);
        assertEquals(StorekitFailure.ExistingPurchasePending, next("OnPurchaseFail").Failure);

        storekit = new Storekit(this);
        initialize("no_ads:1", "", "AMAZON");
        storekit.consume("no_ads", bought("no_ads").Receipt.consumeToken);
        assertEquals("no_ads", next("OnConsumeSuccess").Product.ProductId);
        storekit.purchase("no_ads", 1);
        assertEquals(StorekitFailure.ExistingPurchasePending, next("OnPurchaseFail").Failure);
    }

    @Test
    public void consumeBeforeInitializeFails() throws Exception {
        storekit.consume("coins_100", "token");
        assertEquals(StorekitFailure.PurchasingUnavailable, next("OnConsumeFail").Failure);
    }

    @Test
    public void subscriptionCheckGivesTheStoresAnswer() throws Exception {
        initialize("vip_monthly:2", "", "GOOGLE");
        // Before buying the check reports not subscribed; after buying, subscribed, with a receipt
        // on the product.
        storekit.isSubscriptionActive("vip_monthly");
        assertFalse(next("OnSubscriptionChecked").IsSubscribed);
        bought("vip_monthly");
        storekit.isSubscriptionActive("vip_monthly");
        StorekitEvent checked = next("OnSubscriptionChecked");
        assertTrue(checked.IsSubscribed);
        assertNotNull(checked.Product.Receipt);
    }

    @Test
    public void refreshPurchasesReportsOwnedPurchasesAsPending() throws Exception {
        initialize("coins_100:0,no_ads:1", "", "GOOGLE");
        bought("coins_100");
        // Each owned purchase comes back as OnPendingPurchase; the final check shows nothing else
        // was queued on Amazon.
        storekit.refreshPurchases();
        assertEquals("coins_100", next("OnPendingPurchase").Product.ProductId);

        storekit = new Storekit(this);
        initialize("coins_100:0,no_ads:1", "", "AMAZON");
        bought("no_ads");
        storekit.refreshPurchases();
        assertEquals("no_ads", next("OnPendingPurchase").Product.ProductId);
        synchronized (this) {
            assertTrue(events.isEmpty());
        }
    }

    @Test
    public void openStoreOpensTheMarketPage() throws Exception {
        storekit.openStore("com.belbeza.game");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.belbeza.game", intent.getDataString());
        assertNull(next("OnOpenStore"));
    }

    @Test
    public void errorCodesMapToFailures() throws Exception {
        // Paired arrays: purchaseCodes[i] must give purchaseFailures[i]. The last code, 99, gives
        // a null failure here but Unknown on initialize.
        int[] purchaseCodes = {-3, 6, -2, 115, 1, 102, 7, 99};
        StorekitFailure[] purchaseFailures = {StorekitFailure.NetworkError, StorekitFailure.NetworkError,
                StorekitFailure.ProductUnavailable, StorekitFailure.ProductUnavailable, StorekitFailure.UserCancelled,
                StorekitFailure.SignatureInvalid, StorekitFailure.ExistingPurchasePending, null};
        for (int i = 0; i < purchaseCodes.length; i++) {
            // Error callbacks are called directly, without a store, and each must still emit an
            // event with the mapped failure.
            storekit.onBillingError(purchaseCodes[i], null, null);
            assertEquals(purchaseFailures[i], next("OnPurchaseFail").Failure);
        }
        int[] initializeCodes = {-3, 2, 6, 113, 112, 99};
        StorekitFailure[] initializeFailures = {StorekitFailure.NetworkError, StorekitFailure.NetworkError,
                StorekitFailure.NetworkError, StorekitFailure.LoginError, StorekitFailure.PurchasingUnavailable, StorekitFailure.Unknown};
        for (int i = 0; i < initializeCodes.length; i++) {
            storekit.onBillingInitializeFail(initializeCodes[i], null);
            assertEquals(initializeFailures[i], next("OnInitializeFail").Failure);
        }
        int[] consumeCodes = {-3, 6, 5, 102, 7, 99};
        // The consume mapping differs from the purchase one: code 5 gives PaymentPending, and the
        // last code again gives a null failure.
        StorekitFailure[] consumeFailures = {StorekitFailure.NetworkError, StorekitFailure.NetworkError,
                StorekitFailure.PaymentPending, StorekitFailure.SignatureInvalid, StorekitFailure.ExistingPurchasePending, null};
        for (int i = 0; i < consumeCodes.length; i++) {
            storekit.onConsumeError(consumeCodes[i], null, "token", null);
            assertEquals(consumeFailures[i], next("OnConsumeFail").Failure);
        }
    }
}
