// Stand-in for the stores' servers (Google Play and the Amazon Appstore), which are not here (see
// README): the products of catalog.json, and the purchases of this device's user, kept in shared
// preferences. Purchases are not paid, so they fail, unless a test's own call approves them.
package com.belbeza.stubs.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public final class Store {
    private static boolean approvePurchases;
    private static PrivateKey signingKey;

    private final Context context;
    private final SharedPreferences purchases;
    private final String name;

    /** The store of that name ("google", "amazon") as this device's user sees it. */
    public Store(Context context, String name) {
        this.context = context;
        this.purchases = context.getSharedPreferences("store-" + name, Context.MODE_PRIVATE);
        this.name = name;
    }

    /** The id of this device's user in the store, made on first use. */
    public String userId() {
        SharedPreferences account = context.getSharedPreferences("store-" + name + "-account", Context.MODE_PRIVATE);
        if (!account.contains("userId")) {
            account.edit().putString("userId", UUID.randomUUID().toString()).commit();
        }
        return account.getString("userId", null);
    }

    /** For tests only: purchases are approved, as if paid, instead of failing. */
    public static void approvePurchases(boolean approve) {
        approvePurchases = approve;
    }

    /** For tests only: purchases are signed with this key; without one they carry no signature. */
    public static void signWith(PrivateKey key) {
        signingKey = key;
    }

    /** The catalog's product of that id, or null. */
    public static JSONObject product(String id) {
        try (InputStream in = Store.class.getResourceAsStream("catalog.json")) {
            JSONObject catalog = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < catalog.getJSONArray("products").length(); i++) {
                JSONObject product = catalog.getJSONArray("products").getJSONObject(i);
                if (product.getString("id").equals(id)) {
                    return product;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the catalog", e);
        }
    }

    /** The new purchase of an approved payment, or null when the payment fails. */
    public JSONObject purchase(String productId) throws JSONException {
        if (!approvePurchases) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject()
                .put("orderId", String.format("%s.%d", name.toUpperCase(), Math.abs(token.hashCode())))
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", token)
                .put("acknowledged", false);
        purchases.edit().putString(token, purchase.toString()).commit();
        return purchase;
    }

    /** The purchases still owned: not consumed. */
    public List<JSONObject> owned() throws JSONException {
        List<JSONObject> owned = new ArrayList<>();
        for (Object purchase : purchases.getAll().values()) {
            owned.add(new JSONObject((String) purchase));
        }
        return owned;
    }

    public JSONObject ownedProduct(String productId) throws JSONException {
        for (JSONObject purchase : owned()) {
            if (purchase.getString("productId").equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /** Consuming ends the ownership; false when no purchase has that token. */
    public boolean consume(String token) {
        return purchases.contains(token) && purchases.edit().remove(token).commit();
    }

    public boolean acknowledge(String token) throws JSONException {
        String purchase = purchases.getString(token, null);
        return purchase != null
                && purchases.edit().putString(token, new JSONObject(purchase).put("acknowledged", true).toString()).commit();
    }

    /** Base64 SHA1withRSA signature of the data with the test's key, or "" without one. */
    public static String sign(String data) {
        if (signingKey == null) {
            return "";
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<JSONObject> products(Collection<String> ids) {
        List<JSONObject> products = new ArrayList<>();
        for (String id : ids) {
            JSONObject product = product(id);
            if (product != null) {
                products.add(product);
            }
        }
        return products;
    }
}
