/*
 * Adapts Amazon in-app product data to the ISkuDetails interface. The constructor takes
 * already-extracted strings, wraps the price text in a Price and derives a currency code from a
 * country code; the getters then read those fields. The introductory-price, trial,
 * subscription-period and JSON getters return fixed values (null, -1, 0 or false), so callers must
 * cope with them for Amazon products. getProductType maps the Amazon ProductType onto the plugin's
 * own product-type enum.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import com.amazon.device.iap.model.ProductType;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import java.util.Currency;
import java.util.Locale;

import org.joda.time.Period;

public class AmazonSkuDetails implements ISkuDetails {

    public String productId;
    public String title;
    public String description;
    public String currency;
    public Price price;
    public ProductType productType;
    private String userId;

    public AmazonSkuDetails(String productId, String title, String description, String isoCountryCode, String userId, String price,
                            ProductType productType) {
        super();

        // The price text is passed to Price unchanged; the symbol and numeric value later come
        // from that object, not from this class.
        this.price = new Price(price);

        // country code is prefered. If it is empty use current device country code.
        if (isoCountryCode == null || isoCountryCode.isEmpty())
            isoCountryCode = Locale.getDefault().getCountry();

        this.productId = productId;
        this.title = title;
        this.description = description;
        // Currency.getInstance throws IllegalArgumentException when the locale's country has no
        // ISO 4217 currency, such as an empty default country, so construction fails rather than
        // leaving currency null. Example: "US" gives "USD".
        this.currency = Currency.getInstance(new Locale("", isoCountryCode)).getCurrencyCode();
        this.productType = productType;
        this.userId = userId;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getCurrencySymbol() {
        return price.getSymbol();
    }

    public String getPrice() {
        return price.toString();
    }

    public String getPriceValue() {
        return price.getValue();
    }

    public double getPriceDouble() {
        // Double.valueOf throws NumberFormatException if Price.getValue() is not plain decimal
        // text, and NullPointerException if it is null.
        return Double.valueOf(price.getValue());
    }

    public String getIntroductoryPrice() {
        return null;
    }

    public String getIntroductoryPriceValue() {
        return null;
    }

    public double getIntroductoryPriceDouble() {
        // -1 marks "no introductory price" here, alongside the null introductory strings above.
        return -1;
    }

    public Period getSubscriptionPeriod() {
        return null;
    }

    public Period getSubscriptionFreeTrialPeriod() {
        return null;
    }

    public Period getIntroductoryPricePeriod() {
        return null;
    }

    public int getIntroductoryPriceCycles() {
        return 0;
    }

    public String getJSON() {
        return null;
    }

    public boolean isFreeTrial() {
        return false;
    }

    public boolean hasIntroductoryPeriod() {
        return false;
    }

    public String getUserId() {
        return this.userId;
    }

    public StorekitProduct.StorekitProductType getProductType() {
        // A null productType makes the switch throw NullPointerException before any case is
        // tested.
        switch(this.productType) {
            case CONSUMABLE:
                return StorekitProduct.StorekitProductType.Consumable;
            case ENTITLED:
                return StorekitProduct.StorekitProductType.NonConsumable;
            case SUBSCRIPTION:
                return StorekitProduct.StorekitProductType.Subscription;
            // Any other ProductType constant ends in this exception, so callers only ever receive
            // one of the three mapped values.
            default:
                throw new IllegalArgumentException("Illegal product type: " + this.productType.name());
        }
    }
}
