/*
 * Failure reasons carried by Storekit's fail events; the tests map store error codes onto them.
 */
package com.belbeza.gs.plugin.storekit.models;

/**
 * Why a Storekit request failed.
 */
public enum StorekitFailure {
    Unknown,
    PurchasingUnavailable,
    ProductUnavailable,
    NetworkError,
    LoginError,
    UserCancelled,
    SignatureInvalid,
    ExistingPurchasePending,
    PaymentPending
}
