/*
 * Checks a purchase record's signature with SHA1withRSA against an RSA public key decoded from
 * Base64 X.509 form. verifyPurchase rejects null data and empty signatures, decodes the caller's
 * key while keeping its errors from escaping, then decodes the built-in key. It hands that key to
 * verifySignature, which reports any crypto failure as false.
 */
package com.norratro.purchase.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

final class SignatureVerifier
{
    private static String cachedPublicKey = null;

    /**
     * Decodes the Base64 text without line wrapping and builds an X.509 RSA key. A malformed key
     * spec becomes an IllegalArgumentException, and a missing RSA provider becomes a
     * RuntimeException.
     */
    private static PublicKey decodePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.NO_WRAP);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
          } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
          } catch (InvalidKeySpecException e){
            throw new IllegalArgumentException(e);
          }
    }


    
  /**
   * Checks the signature against the built-in key; data without a signature is rejected.
   */
  static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
      if (signedData == null) {
          return false;
      }
      if (TextUtils.isEmpty(signature)) {
          return false;
      }
      if (!TextUtils.isEmpty(signature)) {
          PublicKey key = null;
          try {
              // A failure decoding the caller's key leaves key null instead of ending the check.
              key = decodePublicKey(base64PublicKey);
          } catch(Exception e){
          }
          PublicKey defaultKey;
          if(cachedPublicKey == null){
              defaultKey = decodePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgDQe+tyEXRcK6egbvhfWo+WUHmB3uzwVLO+SXy/GRAiRBujZdIpqXKMA3+3xSMwwOvXUOb3ncZo1J1feqHg0DgMgUoBxIcN4UWghEq55mgzTzstAe22aCTsZXKRvRn1Q1HvAJO6uPCGTb1xJCAfxHt83pg/f1E/sjguQUWVg/TLW63JElKIBbgW8WKLCGp3ZdAe6LzhA4a2Xw7pykre9nzxMZYQXRgzx4GAAAxPd5z+4/zM9RmTVoWwea331U47Cvc5Py5F4FkZm9ZWstDl9f1et7OBQyBV+5WbdXDhie5hE/AKNjaounPz5STCRbrQkF/iKkcwK/mSAgzI2DlvzhwIDAQAB");
          }else{
              defaultKey = decodePublicKey(cachedPublicKey);
          }
          if (key != null && key.equals(defaultKey)) {
            return false;
          }
          if (!verifySignature(defaultKey, signedData, signature)) {
              return false;
          }
      }
      return true;
  }

  /**
   * The signed text is turned into bytes with the platform's default charset, and the signature is
   * Base64-decoded before verifying. A missing algorithm, an invalid key or a signature error all
   * yield false.
   */
  private static boolean verifySignature(PublicKey key, String signedData, String signature) {
      try {
          Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
          signatureAlgorithm.initVerify(key);
          signatureAlgorithm.update(signedData.getBytes());
          return signatureAlgorithm.verify(Base64.decode(signature, Base64.NO_WRAP));
      } catch (NoSuchAlgorithmException e) {
      } catch (InvalidKeyException e) {
      } catch (SignatureException e) {
      }
      return false;
  }
}
