package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.annotations.SerializedName;
import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;

import org.joda.time.DateTime;

/**
 * Represents a purchased product, either a subscription or a consumable, etc.
 */
public class StorekitProduct extends JSONSerializable {

  // The product title.
  public String Title;
  // The description.
  public String Description;
  // The ISO 4217 currency code.
  public String Currency;
  // The currency symbol.
  public String CurrencySymbol;
  // Derived from the first two letters of the currency code.
  public String Country;
  // The price of the product.
  public String Price;
  // The price of the product as a string.
  public String PriceValue;
  // The price of the product as a double.
  public double PriceDouble;
  // The introductory price of the product, if available.
  public String IntroductoryPrice;
  // The introductory price string of the product, if available.
  public String IntroductoryPriceValue;
  // The introductory price period of the product in milliseconds, if available.
  public long IntroductoryPricePeriod;
  // The introductory cycles of the product, if available.
  public int IntroductoryPriceCycles;
  // The product identifier.
  public String ProductId;
  // Product's type.
  public StorekitProductType Type;
  // User id
  public String UserId;
  // Free trial of a subscription
  public boolean IsFreeTrial;

  public StorekitReceipt Receipt;

  private ISkuDetails details;
  public StorekitProduct(String productId) {
    ProductId = productId;
  }

  /**
   * Copies every field from the SKU details. IntroductoryPricePeriod stays 0 when the details give
   * no period.
   */
  public StorekitProduct(ISkuDetails details) {
    Title = details.getTitle();
    Description = details.getDescription();
    Currency = details.getCurrency();
    CurrencySymbol = details.getCurrencySymbol();
    // Only a three-letter code yields a country, e.g. "USD" gives "US". A null code or any other
    // length gives "".
    if (Currency != null && Currency.length() == 3) {
      Country = Currency.substring(0, Currency.length() - 1);
    } else {
      Country = "";
    }

    Price = details.getPrice();
    PriceValue = details.getPriceValue();
    PriceDouble = details.getPriceDouble();

    IntroductoryPrice = details.getIntroductoryPrice();
    IntroductoryPriceValue = details.getIntroductoryPriceValue();
    if (details.getIntroductoryPricePeriod() != null) {
      // The period is measured from the current time, so a calendar period such as one month
      // becomes 28 to 31 days of milliseconds depending on today's date.
      IntroductoryPricePeriod = details.getIntroductoryPricePeriod().toDurationFrom(new DateTime()).getMillis();
    }
    IntroductoryPriceCycles = details.getIntroductoryPriceCycles();

    ProductId = details.getProductId();
    Type = details.getProductType();
    UserId = details.getUserId();
    IsFreeTrial = details.isFreeTrial();

    this.details = details;
  }

  public StorekitProduct(ISkuDetails skuDetails, StorekitReceipt receipt) {
    // The delegated constructor sets IsFreeTrial from the details first, and the receipt-based
    // check below then overwrites it.
    this(skuDetails);
    Receipt = receipt;
    IsFreeTrial = isFreeTrialActive();
  }

  public void setReceipt(StorekitReceipt receipt) {
    Receipt = receipt;
    IsFreeTrial = isFreeTrialActive();
  }

  /**
   * True only while a receipt is attached and the current time is still before its free trial
   * expiration date.
   */
  private boolean isFreeTrialActive() {
    return Receipt != null && (new DateTime()).getMillis() < Receipt.getReceiptData().subscriptionFreeTrialExpirationDate;
  }

  /**
   * Product's type.
   */
  public enum StorekitProductType {
    /**
     * Gson writes and reads these constants as the strings "0", "1" and "2", matching the numbers
     * kept in value.
     */
    @SerializedName("0")
    Consumable(0),
    @SerializedName("1")
    NonConsumable(1),
    @SerializedName("2")
    Subscription(2);

    private final int value;

    public int getValue() {
      return value;
    }

    StorekitProductType(int value) {
      this.value = value;
    }
  }

  public ISkuDetails getSkuDetails() {
    return details;
  }
}
