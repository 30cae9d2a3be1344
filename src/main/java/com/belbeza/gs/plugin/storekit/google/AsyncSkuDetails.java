package com.belbeza.gs.plugin.storekit.google;

import java.util.List;

/**
 * One product details query of a chain: its products and type, and the query to run after it.
 */
public class AsyncSkuDetails {
    private final List<String> skus;
    private final String type;
    private final AsyncSkuDetails next;

    public AsyncSkuDetails(List<String> skus, String type, AsyncSkuDetails next) {
        this.skus = skus;
        this.type = type;
        this.next = next;
    }

    public List<String> getSkus() {
        return skus;
    }

    public String getType() {
        return type;
    }

    public AsyncSkuDetails getNext() {
        return next;
    }
}
