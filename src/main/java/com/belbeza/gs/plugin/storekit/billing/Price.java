/*
 * Splits a displayed price string into a numeric part and the currency symbol around it, and keeps
 * the raw string for toString; a null or empty input leaves both parts null.
 */
package com.belbeza.gs.plugin.storekit.billing;

public class Price {

    private String value;
    private String symbol;
    private final String priceString;

    public Price(String priceString) {
        this.priceString = priceString;
        if (priceString == null || priceString.isEmpty())
            return;

        // Commas turn into dots first, so "1,99 €" yields value "1.99" and symbol "€".
        priceString = priceString.replace(",", ".");
        value = priceString.replaceAll("[^0-9,.]+", "").trim();
        symbol = priceString.replaceAll("[0-9,.]+", "").trim();
    }

    public String getValue() {
        return value;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        return priceString;
    }
}
