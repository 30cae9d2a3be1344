/*
 * Wraps a Play Billing SkuDetails in the plugin's ISkuDetails interface. The constructor copies
 * each needed value once into final fields, converts micro-unit amounts to doubles and precomputes
 * the trial and introductory flags. The getters then just read those fields, except the period
 * getters, which parse ISO-8601 duration strings into Joda Periods on every call. The original
 * JSON is kept so it can be returned unchanged.
 */
package com.belbeza.gs.plugin.storekit.google;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import org.joda.time.Period;

public class GoogleSkuDetails implements ISkuDetails {

    /**
     * The billing library's raw JSON for the product, returned by getJSON for callers that need
     * fields not copied into this class.
     */
    public final String sourceJson;

    public final String productId;
    public final String title;
    public final String description;
    public final boolean isSubscription;
    public final String currency;
    public final Price price;

    public final long priceLong;
    public final Double priceValue;

    public final String subscriptionPeriod;

    public final String subscriptionFreeTrialPeriod;
    public final boolean haveTrialPeriod;

    public final long introductoryPriceLong;
    public final double introductoryPriceValue;
    public final Price introductoryPrice;

    public final String introductoryPricePeriod;
    public final boolean haveIntroductoryPeriod;
    public final int introductoryPriceCycles;

    public GoogleSkuDetails(SkuDetails skuDetails) {
        sourceJson = skuDetails.getOriginalJson();

        String type = skuDetails.getType();

        productId = skuDetails.getSku();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        // getType() must be non-null here or equalsIgnoreCase throws; any type other than "subs"
        // (case-insensitive) counts as a one-time product.
        isSubscription = type.equalsIgnoreCase("subs");
        currency = skuDetails.getPriceCurrencyCode();
        price = new Price(skuDetails.getPrice());
        priceLong = skuDetails.getPriceAmountMicros();
        // Micros to units: 1990000 becomes 1.99. Dividing by a double literal keeps the fraction
        // that long division would drop.
        priceValue = priceLong / 1000000.0;
        subscriptionPeriod = skuDetails.getSubscriptionPeriod();

        subscriptionFreeTrialPeriod = skuDetails.getFreeTrialPeriod();
        // TextUtils.isEmpty treats both null and "" as no trial, so the flag is false whenever the
        // product has no free-trial period.
        haveTrialPeriod = !TextUtils.isEmpty(subscriptionFreeTrialPeriod);

        introductoryPriceLong = skuDetails.getIntroductoryPriceAmountMicros();
        // Same micros-to-units conversion as the main price, e.g. 990000 becomes 0.99.
        introductoryPriceValue = introductoryPriceLong / 1000000.0;
        // A Price is built even when the product has no introductory offer, so
        // getIntroductoryPrice always returns that Price's text rather than null.
        introductoryPrice = new Price(skuDetails.getIntroductoryPrice());
        introductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
        haveIntroductoryPeriod = !TextUtils.isEmpty(introductoryPricePeriod);
        introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
    }

    @Override
    public String getJSON() {
        return sourceJson;
    }
    
    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getCurrencySymbol() {
        return price.getSymbol();
    }

    @Override
    public String getPrice() {
        return price.toString();
    }

    @Override
    public String getPriceValue() {
        return price.getValue();
    }

    @Override
    public double getPriceDouble() {
        return priceValue;
    }

    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice.toString();
    }

    @Override
    public String getIntroductoryPriceValue() {
        return introductoryPrice.getValue();
    }

    @Override
    public double getIntroductoryPriceDouble() {
        return introductoryPriceValue;
    }

    @Override
    public Period getSubscriptionPeriod() {
        // A null or empty period means the product is not a subscription; otherwise Period.parse
        // reads an ISO-8601 duration such as "P1M" for one month.
        if (subscriptionPeriod == null || subscriptionPeriod.isEmpty()) return null;

        return Period.parse(subscriptionPeriod);
    }

    @Override
    public Period getSubscriptionFreeTrialPeriod() {
        // Checking the precomputed flag first means Period.parse never receives null or an empty
        // string.
        if (!isFreeTrial()) return null;
        return Period.parse(subscriptionFreeTrialPeriod);
    }

    @Override
    public Period getIntroductoryPricePeriod() {
        if (!hasIntroductoryPeriod()) return null;
        return Period.parse(introductoryPricePeriod);
    }

    @Override
    public int getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @Override
    public boolean isFreeTrial() {
        return haveTrialPeriod;
    }

    @Override
    public boolean hasIntroductoryPeriod() {
        return haveIntroductoryPeriod;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public StorekitProduct.StorekitProductType getProductType() {
        // Only two outcomes: non-subscriptions are always reported as Consumable, never
        // NonConsumable.
        return isSubscription ? StorekitProduct.StorekitProductType.Subscription : StorekitProduct.StorekitProductType.Consumable;
    }
}
