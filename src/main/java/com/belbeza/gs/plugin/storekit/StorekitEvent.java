package com.belbeza.gs.plugin.storekit;

import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.models.StorekitFailure;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

/**
 * The data of a Storekit event, as the game reads it: the product or products it is about, the
 * failure, and whether a subscription is active.
 */
public class StorekitEvent extends JSONSerializable {
    public StorekitProduct Product;
    public StorekitProduct[] Products;
    public StorekitFailure Failure;
    public Boolean IsSubscribed;

    public StorekitEvent(StorekitProduct product) {
        Product = product;
    }

    public StorekitEvent(StorekitProduct[] products) {
        Products = products;
    }

    public StorekitEvent(StorekitFailure failure) {
        Failure = failure;
    }

    public StorekitEvent(StorekitProduct product, StorekitFailure failure) {
        Product = product;
        Failure = failure;
    }

    public StorekitEvent(StorekitProduct product, boolean isSubscribed) {
        Product = product;
        IsSubscribed = isSubscribed;
    }
}
