/*
 * Verifies purchase data with RSA: the Base64 key is decoded into an X.509 public key, and the
 * Base64 signature is checked over the UTF-8 bytes of the data.
 */
package free.unblock.vpnpro.billing.util;

import android.text.TextUtils;
import android.util.Base64;

import free.unblock.vpnpro.utils.LogUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public key. The app ships no key, so every
 * purchase fails this check.
 */
public class Security {

    /**
     * True only when signature (Base64) is a SHA1withRSA signature of signedData made with the
     * private half of base64PublicKey (a Base64 X.509 RSA public key).
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LogUtils.log("verifyPurchase: no key, data or signature");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is hashed as UTF-8, so it must be the exact string that was signed; JSON
            // reformatted in any way fails.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.log("verifyPurchase failed: " + e);
            return false;
        }
    }
}
