package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class StorekitReceipt {

  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  public boolean shouldTrack;
  // Encoded receipt data as a string.
  public String receipt;
  // product identifier associated with the transaction.
  public String productId;
  // Payment order identifier, e.g. google order id or amazon transaction id
  public String orderId;
  // Token required for consumables, e.g google one time product token or amazon receipt id
  public String consumeToken;

  // Receipt data serialized as JSON.
  public String receiptObjectJson;
  private StorekitReceiptData receiptData;

  /**
   * Both periods are optional. A null period leaves the matching expiration field as the purchase
   * data delivered it.
   */
  public StorekitReceipt(IPurchaseInfo purchaseInfo, boolean shouldTrack, Period subscriptionPeriod, Period freePeriod) {
    receipt = purchaseInfo.getResponseData();
    productId = purchaseInfo.getProductId();
    orderId = purchaseInfo.getOrderId();
    consumeToken = purchaseInfo.getPurchaseToken();
    this.shouldTrack = shouldTrack;
    receiptData = purchaseInfo.getPurchaseData();
    if (subscriptionPeriod != null) {
      // Measuring from the purchase instant makes calendar units follow real dates, e.g. one month
      // from a purchase on 1 February adds 28 or 29 days.
      receiptData.subscriptionExpirationDate = receiptData.purchaseTime + subscriptionPeriod.toDurationFrom(new DateTime(receiptData.purchaseTime)).getMillis();
    }
    if (freePeriod != null) {
      receiptData.subscriptionFreeTrialExpirationDate = receiptData.purchaseTime + freePeriod.toDurationFrom(new DateTime(receiptData.purchaseTime)).getMillis();
    }
    // Serialized after the expiration dates are set so the JSON carries them. Later changes to
    // receiptData are not reflected here.
    receiptObjectJson = gson.toJson(receiptData);
  }

  public StorekitReceiptData getReceiptData() {
    return receiptData;
  }

}
