/*
 * Store-neutral view of one product's listing that Storekit reads whichever store supplied it.
 * Prices come as display strings, as raw values and as doubles, and subscription terms come as
 * joda-time Periods.
 */
package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import org.joda.time.Period;

/**
 * A store's details of one product.
 */
public interface ISkuDetails {
    String getJSON();

    String getProductId();

    String getTitle();

    String getDescription();

    String getCurrency();

    String getCurrencySymbol();

    String getPrice();

    String getPriceValue();

    double getPriceDouble();

    String getIntroductoryPrice();

    String getIntroductoryPriceValue();

    double getIntroductoryPriceDouble();

    Period getSubscriptionPeriod();

    Period getSubscriptionFreeTrialPeriod();

    Period getIntroductoryPricePeriod();

    int getIntroductoryPriceCycles();

    boolean isFreeTrial();

    boolean hasIntroductoryPeriod();

    String getUserId();

    /**
     * Decides where receipts are filed: BillingBase.isSkuConsumable treats anything other than
     * Subscription as one-time.
     */
    StorekitProduct.StorekitProductType getProductType();
}
