/*
 * Holds the MD5 helper used to build the web service hash strings.
 */
package com.galrevia.main.lib;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CLUtil {

	/**
	 * @return the lowercase hex MD5 of s, as the web service's hashstring.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the number positive and %032x pads with leading zeros, so the result
			// is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
