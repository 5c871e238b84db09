/*
 * Verifies a store purchase signature in two stages. First the base64 public key is decoded and
 * built into an RSA key. Then a SHA1withRSA check runs over the UTF-8 bytes of the signed text
 * against the decoded signature. Key problems and signature problems are handled apart, so a
 * caller can tell a key that cannot be read (IOException) from a purchase that simply fails the
 * check (false).
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by the store: the signature is SHA1withRSA over the
 * purchase's original JSON, checked with the app's RSA public key (base64 of its X.509 encoding).
 */
public class Security {
    /**
     * Returns true only when the signature checks out. An empty key, data or signature, and a
     * signature that cannot be read, give false; a key that cannot be read throws IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key;
        try {
            // Android's Base64.decode throws IllegalArgumentException on text it cannot decode, so
            // the catch below turns that into IOException, as it does a key spec that cannot be
            // parsed.
            byte[] encodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            throw new IOException("Invalid public key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // An UnsupportedEncodingException here is an IOException and is not caught, so it
            // leaves through the method's throws clause.
            check.update(signedData.getBytes("UTF-8"));
            return check.verify(signatureBytes);
        } catch (IllegalArgumentException | InvalidKeyException | SignatureException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
