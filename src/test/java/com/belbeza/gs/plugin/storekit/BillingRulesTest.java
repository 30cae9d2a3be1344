/*
 * Robolectric unit tests for billing rules that need no store connection. They cover Security's
 * signature check against freshly generated RSA keys, and GoogleBillingManager's order id check
 * against a merchant id. They also cover price parsing of Play and Amazon product details, and the
 * expiration dates StorekitReceipt derives from a purchase time and periods. The test class serves
 * as its own IPluginContext, with no activity and no-op log and event.
 */
package com.belbeza.gs.plugin.storekit;

import android.app.Activity;
import android.util.Base64;

import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.storekit.amazon.AmazonSkuDetails;
import com.belbeza.gs.plugin.storekit.billing.Security;
import com.belbeza.gs.plugin.storekit.google.GoogleBillingManager;
import com.belbeza.gs.plugin.storekit.google.GooglePurchaseInfo;
import com.belbeza.gs.plugin.storekit.google.GoogleSkuDetails;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitReceipt;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest implements IPluginContext {

    /**
     * Every GooglePurchaseInfo built here sets its purchase state on this probe.
     */
    private final AnalyticsProbe probe = new AnalyticsProbe(this);

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void log(PluginLog log) {
    }

    @Override
    public void event(PluginEvent event) {
    }

    /**
     * Matches Security's check: SHA1withRSA over the UTF-8 bytes, base64 encoded with NO_WRAP so
     * it is one line.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Test
    public void securityAcceptsOnlyTheLicenseKeysSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair license = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(license.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"coins_100\"}";
        // In order: matching data and key pass, changed data fails, and a signature from another
        // key pair fails. An empty signature fails before any crypto runs, and a key string that
        // is not a valid X.509 RSA key fails through the caught exception.
        assertTrue(Security.verifyPurchase("coins_100", publicKey, data, sign(license, data)));
        assertFalse(Security.verifyPurchase("coins_100", publicKey, data.replace("100", "999"), sign(license, data)));
        assertFalse(Security.verifyPurchase("coins_100", publicKey, data, sign(generator.generateKeyPair(), data)));
        assertFalse(Security.verifyPurchase("coins_100", publicKey, data, ""));
        assertFalse(Security.verifyPurchase("coins_100", "bm90IGEga2V5", data, sign(license, data)));
    }

    /**
     * Builds a Purchase from JSON holding only productId, orderId and purchaseTime, with an empty
     * signature. A date without an offset is parsed in Joda's default zone.
     */
    private GooglePurchaseInfo purchase(String orderId, String date) throws Exception {
        return new GooglePurchaseInfo(new Purchase(new JSONObject().put("productId", "no_ads").put("orderId", orderId)
                .put("purchaseTime", DateTime.parse(date).getMillis()).toString(), ""), probe);
    }

    @Test
    public void merchantIdIsCheckedForPurchasesOfItsYears() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The merchant id goes to the manager's constructor; the cases below show which order ids
        // it accepts.
        GoogleBillingManager merchant = new GoogleBillingManager(activity, "", "12999763169054705758", null, probe);
        // Expected for 2014 purchases: the merchant id followed by a dot and a number passes,
        // another prefix fails, and the bare merchant id fails. Order ids starting "GPA." pass for
        // purchases in 2016 and in 2012.
        assertTrue(merchant.verifyPurchase(purchase("12999763169054705758.1371079406387615", "2014-03-01")));
        assertFalse(merchant.verifyPurchase(purchase("55555555555555555555.1371079406387615", "2014-03-01")));
        assertFalse(merchant.verifyPurchase(purchase("12999763169054705758", "2014-03-01")));
        assertTrue(merchant.verifyPurchase(purchase("GPA.3345-1234-5678-90123", "2016-03-01")));
        assertTrue(merchant.verifyPurchase(purchase("GPA.3345-1234-5678-90123", "2012-03-01")));
        // With validation off, the order id rejected above is accepted.
        merchant.setReceiptValidation(false);
        assertTrue(merchant.verifyPurchase(purchase("55555555555555555555.1371079406387615", "2014-03-01")));
    }

    @Test
    public void googlePricesAreParsed() throws Exception {
        // Play details with a comma decimal and a euro sign; amounts are in micros, so 1990000 /
        // 1000000 = 1.99 and 490000 gives 0.49.
        GoogleSkuDetails details = new GoogleSkuDetails(new SkuDetails(new JSONObject().put("productId", "vip").put("type", "subs")
                .put("price", "1,99 €").put("price_amount_micros", 1990000).put("price_currency_code", "EUR")
                .put("introductoryPrice", "0,49 €").put("introductoryPriceAmountMicros", 490000).toString()));
        // The value is expected with a dot decimal, whatever separator the display price uses,
        // while getPrice keeps the store's text.
        assertEquals("1.99", details.getPriceValue());
        assertEquals("€", details.getCurrencySymbol());
        assertEquals("1,99 €", details.getPrice());
        assertEquals(1.99, details.getPriceDouble(), 0);
        assertEquals("0.49", details.getIntroductoryPriceValue());
        assertEquals(0.49, details.getIntroductoryPriceDouble(), 0);
        assertEquals(StorekitProduct.StorekitProductType.Subscription, details.getProductType());
        // Country is expected as "EU" for a EUR price.
        assertEquals("EU", new StorekitProduct(details).Country);
    }

    @Test
    public void amazonPricesAreParsedWithTheMarketplaceCurrency() {
        // Marketplace DE gives EUR even though the price text has a dollar sign, which still
        // becomes the symbol.
        AmazonSkuDetails details = new AmazonSkuDetails("no_ads", "No Ads", "", "DE", "user", "$2.99", ProductType.ENTITLED);
        assertEquals("EUR", details.getCurrency());
        assertEquals("$", details.getCurrencySymbol());
        assertEquals(2.99, details.getPriceDouble(), 0);
        assertEquals(StorekitProduct.StorekitProductType.NonConsumable, details.getProductType());
        // Without a marketplace, the device's country gives the currency.
        Locale locale = Locale.getDefault();
        // The default locale is process-wide, so finally restores it even when the assertion
        // fails.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("JPY", new AmazonSkuDetails("no_ads", "", "", "", "user", "300", ProductType.CONSUMABLE).getCurrency());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void receiptDatesFollowTheCalendarFromThePurchase() throws Exception {
        DateTimeZone zone = DateTimeZone.getDefault();
        // Pinned to UTC so expected and parsed dates fall in the same zone.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        StorekitReceipt receipt = new StorekitReceipt(purchase("GPA.1", "2024-01-31T00:00:00Z"), false, Period.months(1), Period.weeks(1));
        // Month arithmetic clamps to the month's end: 31 January 2024 plus one month is 29
        // February (a leap year), and plus one week is 7 February.
        assertEquals(DateTime.parse("2024-02-29T00:00:00Z").getMillis(), receipt.getReceiptData().subscriptionExpirationDate);
        assertEquals(DateTime.parse("2024-02-07T00:00:00Z").getMillis(), receipt.getReceiptData().subscriptionFreeTrialExpirationDate);
        assertTrue(receipt.receiptObjectJson.contains("\"subscriptionExpirationDate\":" + receipt.getReceiptData().subscriptionExpirationDate));

        // A product is in its free trial until the trial's end.
        GooglePurchaseInfo recent = purchase("GPA.2", new DateTime().minusDays(2).toString());
        GoogleSkuDetails details = new GoogleSkuDetails(new SkuDetails(new JSONObject().put("productId", "vip").put("type", "subs").toString()));
        // Purchased two days ago: a one-week trial is still running, while a one-day trial has
        // ended.
        assertTrue(new StorekitProduct(details, new StorekitReceipt(recent, false, null, Period.weeks(1))).IsFreeTrial);
        assertFalse(new StorekitProduct(details, new StorekitReceipt(recent, false, null, Period.days(1))).IsFreeTrial);
        DateTimeZone.setDefault(zone);
    }
}
