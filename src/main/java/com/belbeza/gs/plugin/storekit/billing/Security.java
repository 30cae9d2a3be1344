package com.belbeza.gs.plugin.storekit.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of purchase data against the app's public license key.
 */
public class Security {
    private static final String LOG_TAG = "gs.Storekit.Security";

    /**
     * True only when signature is the base64 SHA1withRSA signature of signedData by the private half
     * of base64PublicKey, an X.509 encoded RSA key.
     */
    public static boolean verifyPurchase(String productId, String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(LOG_TAG, "Purchase verification failed: missing data for " + productId);
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.w(LOG_TAG, "Signature does not match the data of " + productId);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(LOG_TAG, "Purchase verification failed for " + productId, e);
        }
        return false;
    }
}
