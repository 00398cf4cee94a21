/*
 * Verifies purchase signatures against a base64 public key that setPublicKey stores in a static
 * field. verifyPurchase rebuilds the key on every call and turns every failure into false.
 */
package com.obnomex.paylib.google;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase against the app's public key (RSA, SHA1withRSA,
 * base64 X.509). A purchase whose signature does not verify is not granted.
 */
public class Security
{
	/**
	 * Null until setPublicKey is called; while null, every verification fails.
	 */
	private static String sPublicKey;

	public static void setPublicKey(String base64)
	{
		sPublicKey = base64;
	}

	/**
	 * @return true only when signature is the store's signature of signedData under the public key
	 */
	public static boolean verifyPurchase(String signedData, String signature)
	{
		if(signedData == null || signature == null || signature.isEmpty() || sPublicKey == null) {
			return false;
		}
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(sPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			// The signature covers the UTF-8 bytes of the JSON text exactly as received; any
			// decode or crypto exception gives false.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
